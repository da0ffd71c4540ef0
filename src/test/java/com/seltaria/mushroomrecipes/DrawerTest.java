/*
 * Builds a visible HomeActivity, finds the drawer library's RecyclerView, and clicks its header
 * and rows to see which screen or dialog each opens, signed out, signed in and with no active
 * network. Each click is followed by idling the main looper and reading the next started intent
 * from the activity's shadow; a null intent means the click opened no screen. drawerList must run
 * first in every test, because it sets the home field that click reads.
 */
package com.seltaria.mushroomrecipes;

import static com.seltaria.mushroomrecipes.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private Activity home;

    /** Signs out; drops the empty shopping list the home screen made on start. */
    @After
    public void cleanUp() {
        FirebaseAuth.getInstance().signOut();
        new File("data/data/com.seltaria.mushroomrecipes/shoplist.json").delete();
    }

    private RecyclerView drawerList() {
        // visible() attaches the activity so the drawer's list is laid out and has view holders
        // for click to use.
        home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
    }

    /** Clicks drawer row {@code position} (0 is the header) and returns the screen it opened, or null. */
    private Intent click(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out,
        // which would throw here.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void signedOutHeaderAndItemsOpenTheirScreens() {
        RecyclerView list = drawerList();
        TextView name = list.findViewById(R.id.textName);
        assertEquals("Create an account", name.getText().toString());
        // The header's layout opens registration while no one is signed in.
        list.findViewById(R.id.layout).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertEquals(SendRecipeActivity.class.getName(), click(list, 1).getComponent().getClassName());
        // Row 2 starts no screen; it opens a dialog instead, whose first text is checked next.
        assertNull(click(list, 2));
        assertEquals("Turn off ads", ViewTexts.of(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));
        // Rows 3 and 4 start market URIs: the app's own page and a publisher search.
        assertEquals("market://details?id=" + home.getPackageName(), click(list, 3).getDataString());
        assertEquals("market://search?q=pub:SampleApps", click(list, 4).getDataString());
        // Row 5 starts an intent that carries the mail intent in EXTRA_INTENT, the way a chooser
        // does.
        Intent mail = click(list, 5).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
    }

    @Test
    public void signedInHeaderShowsTheUserAndOpensTheAccount() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The account is created before drawerList builds the home screen, so the header shows
        // this user.
        auth.createUserWithEmailAndPassword("drawer.user@mail.example", "secret1");
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Drawer User").build());
        RecyclerView list = drawerList();
        assertEquals("Drawer User", ((TextView) list.findViewById(R.id.textName)).getText().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.imageUser).getVisibility());
        list.findViewById(R.id.layout).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // With no active network, the same header click opens nothing and shows a toast instead.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.findViewById(R.id.layout).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("No internet connection", toast());
    }

    @Test
    public void withoutNetworkOnlySendRecipeOpensTheRestToast() {
        RecyclerView list = drawerList();
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.findViewById(R.id.layout).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("No internet connection", toast());
        // Rows 2 to 5 each have to refuse offline. The toast shadow is reset on every pass, so
        // each check sees only the toast from that row's click.
        for (int position = 2; position <= 5; position++) {
            ShadowToast.reset();
            assertNull(click(list, position));
            assertEquals("No internet connection", toast());
        }
        // No dialog means that row 2 did not open its dialog while offline.
        assertNull(ShadowDialog.getLatestDialog());
        // Send recipe is the one row that still opens its screen without a network.
        assertEquals(SendRecipeActivity.class.getName(), click(list, 1).getComponent().getClassName());
    }
}
