/*
 * Opens HomeActivity with the "favorites" action and reads the two sub-tab lists inside
 * FavoriteFragment, comparing them with titles taken from recipes loaded here. Saved lists are
 * strings of six-digit recipe numbers under the key "numbers" in the myfavoritesnew and mymade
 * preferences. Tests write those strings, then tap, swipe, or change the signed-in user's
 * Favorites node, and read back the rows and the stored strings. The assertions assume that recipe
 * 500000 + n sits at index n of the loaded list: for example, "500003500005" is expected to show
 * titlesOf(3, 5).
 */
package com.seltaria.mushroomrecipes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Recipe> recipes = new RecipeLoader(app).loadRecipes();
    private HomeActivity home;

    @Before
    public void setUp() {
        // Clears database data and listeners left by an earlier test before this one writes to it.
        FirebaseDatabase.reset();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        new File("data/data/" + app.getPackageName() + "/shoplist.json").delete(); // made by the shopping tab
    }

    private void save(String prefsName, String ids) {
        // commit writes synchronously, so the values are stored before the activity reads them.
        app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("numbers", ids).commit();
    }

    private String saved(String prefsName) {
        // Null when nothing has been saved under that name.
        return app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("numbers", null);
    }

    /** Home opened on its favourites tab, as the app's "favorites" action does. */
    private void openFavoritesTab() {
        home = Robolectric.buildActivity(HomeActivity.class, new Intent("favorites")).setup().get();
        // Lets the tab and its pages finish loading before any list is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the favourites sub-tab (0) or the cooked one (1). */
    private RecyclerView list(int subTab) {
        for (Fragment tab : home.getSupportFragmentManager().getFragments()) {
            if (tab instanceof FavoriteFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    // The comparison picks the cooked page for sub-tab 1 and a page of any other
                    // type for sub-tab 0.
                    if (page instanceof FragmentFavoritesMade == (subTab == 1)) {
                        // The page's root view is the RecyclerView itself.
                        return (RecyclerView) page.getView();
                    }
                }
            }
        }
        // Reached when no FavoriteFragment with a matching page is attached.
        throw new AssertionError("no favourites tab");
    }

    private List<String> titles(int subTab) {
        // Idles first so pending list updates reach the rows being read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = list(subTab);
        List<String> titles = new ArrayList<>();
        // Only rows that have been laid out are counted, in screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    private List<String> titlesOf(int... indices) {
        List<String> titles = new ArrayList<>();
        for (int index : indices) {
            titles.add(recipes.get(index).getTitle());
        }
        return titles;
    }

    private void tap(int subTab, int position) {
        // The click goes to the row's view_foreground child rather than to the row view itself.
        list(subTab).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.view_foreground).performClick();
    }

    private Recipe openedRecipe() {
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), opened.getComponent().getClassName());
        return ((ArrayList<Recipe>) opened.getSerializableExtra("numRecipe")).get(0);
    }

    /** A finger drawn leftwards across the row. */
    private void swipeLeft(int subTab, int position) {
        RecyclerView list = list(subTab);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // Vertical centre of the row, kept for every event so the gesture stays horizontal.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Moves from 10 px inside the right edge to 10 px from the left, with move events 10 ms
        // apart and the up event at 60 ms.
        float[] xs = {row.getWidth() - 10, row.getWidth() - 40, row.getWidth() / 2f, 20, 10};
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, xs[4], y, 0));
        // Advances the clock by two seconds so the swipe's animation and the removal that follows
        // can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void subTabsListSavedRecipesAndATapOpensOne() {
        save("myfavoritesnew", "500003500005");
        save("mymade", "500007");
        openFavoritesTab();

        assertEquals(titlesOf(3, 5), titles(0));
        assertEquals(titlesOf(7), titles(1));

        tap(0, 0);
        assertEquals(500003, openedRecipe().getNumber());
        tap(1, 0);
        assertEquals(500007, openedRecipe().getNumber());
    }

    @Test
    public void aLeftSwipeRemovesOneAndSavesTheRest() {
        save("myfavoritesnew", "500003500005500009");
        save("mymade", "500007500008");
        openFavoritesTab();

        // Row 1 holds 500005, so 500003 and 500009 remain, both on screen and in the saved string.
        swipeLeft(0, 1);
        assertEquals(titlesOf(3, 9), titles(0));
        assertEquals("500003500009", saved("myfavoritesnew"));

        // The cooked list loses 500007, its first row, and keeps 500008.
        swipeLeft(1, 0);
        assertEquals(titlesOf(8), titles(1));
        assertEquals("500008", saved("mymade"));
    }

    @Test
    public void signedInFavouritesFollowTheUsersNode() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("favourites-" + System.nanoTime() + "@test.org", "secret1");
        DatabaseReference node = FirebaseDatabase.getInstance().getReference().child("Favorites")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // A one-element array lets the anonymous listener store the latest node value for the
        // assertions below.
        final Object[] value = new Object[1];
        node.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        save("myfavoritesnew", "500001");
        openFavoritesTab();
        // An empty node takes the device's favourites
        assertEquals("500001", value[0]);
        assertEquals(titlesOf(1), titles(0));

        // Writing the node must replace both the shown list and the saved preference string.
        node.setValue("500004500006");
        assertEquals(titlesOf(4, 6), titles(0));
        assertEquals("500004500006", saved("myfavoritesnew"));
    }

    @Test
    public void aSwipeKeepsHiddenIdsAndALaterTapOpensTheRowTapped() {
        // 000002 is a favourite of the languages that use ids below 500000, hidden in English
        save("myfavoritesnew", "000002500003500005500009");
        save("mymade", "000002500007500008500010");
        openFavoritesTab();

        // Row 0 is 500003, because 000002 is not shown. The saved string keeps 000002 and drops
        // only 500003.
        swipeLeft(0, 0);
        assertEquals("000002500005500009", saved("myfavoritesnew"));
        // After the removal, row 0 must open 500005, so positions follow the visible rows and not
        // the saved string.
        tap(0, 0);
        assertEquals(500005, openedRecipe().getNumber());

        swipeLeft(1, 0);
        // The cooked list drops 500007, its first visible row, and keeps the hidden 000002.
        assertEquals("000002500008500010", saved("mymade"));
        tap(1, 0);
        assertEquals(500008, openedRecipe().getNumber());
    }

    @Test
    public void signedInASwipedFavouriteStaysGoneOnResumeWithOneListener() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("favourites-" + System.nanoTime() + "@test.org", "secret1");
        String node = "Favorites/" + FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The node is seeded before the activity starts, so the tab shows 500004 and 500006.
        FirebaseDatabase.getInstance().getReference().child(node).setValue("500004500006");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent("favorites")).setup();
        home = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        swipeLeft(0, 0);
        // Two pause and resume cycles after the swipe.
        controller.pause().resume().pause().resume();
        assertEquals(titlesOf(6), titles(0));
        assertEquals("500006", saved("myfavoritesnew"));
        // Expects RecipeScreenTest.listeners to give 1 for this node after both resumes, and
        // 500004 must not come back.
        assertEquals(1, RecipeScreenTest.listeners(node));
    }
}
