/*
 * Robolectric tests of HomeActivity's toolbar share action and its back-button handling, including
 * the rating dialog from the AppRate library. start() builds Home, makes it visible and idles the
 * main looper before a test acts. Before each test the AppRate singleton is cleared by reflection,
 * and after each one the shopping list file Home writes is deleted, so no test sees another's
 * state.
 */
package com.seltaria.mushroomrecipes;

import static com.seltaria.mushroomrecipes.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareRateBackTest {

    /** AppRate keeps one instance with the first Application it saw; each test here has a fresh Application. */
    @Before
    public void forgetAppRate() throws Exception {
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // The field is static, so set(null, null) clears it without an instance and the next start
        // builds AppRate against this test's Application.
        singleton.set(null, null);
    }

    /** Drops the empty shopping list the home screen made on start. */
    @After
    public void dropShoppingList() {
        // The relative path points at the file Home writes when it starts.
        new File("data/data/com.seltaria.mushroomrecipes/shoplist.json").delete();
    }

    private static Activity start() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        // Idles so work Home posts while starting has run before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void shareFromToolbarOffersTheInvitationAndStoreLink() {
        Activity home = start();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share the app", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the real send intent in EXTRA_INTENT, and that inner intent carries
        // the message and store link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try Mushroom Recipes: tasty mushroom dishes for every day.\n\n"
                + "http://play.google.com/store/apps/details?id=com.seltaria.mushroomrecipes",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void firstBackShowsTheToastSecondLeaves() {
        Activity home = start();
        home.onBackPressed();
        assertEquals("Tap back again to exit", toast());
        assertFalse(home.isFinishing());
        // The first back press only shows the toast; the second finishes the screen.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void secondBackShowsTheRateDialogOnceItIsDue() {
        // commit() writes synchronously, so these stored values are in place before start() builds
        // Home; with them, the second back press shows the rating dialog instead of finishing.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3))
                .putInt("android_rate_launch_times", 4)
                .commit();
        Activity home = start();
        home.onBackPressed();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate now", rate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
