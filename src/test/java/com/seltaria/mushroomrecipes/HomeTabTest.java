/*
 * Robolectric tests of HomeActivity's Home tab, its tab bar and its launcher shortcuts. Before
 * each test, every bundled recipe gets 1, 2 or 3 seeded reviews under posts/user-posts, then the
 * activity is built and the main looper drained so ratings are delivered before any row is read.
 * Expected counts and stars come from a recipe's index in HomeActivity.recipes, found by its shown
 * title. The tall-screen qualifier matters because findViewHolderForAdapterPosition and getChildAt
 * only reach laid-out views, and the tests read all five home rows and five items per category.
 * After each test the database, the static recipe list and the shopping-list file are cleared.
 */
package com.seltaria.mushroomrecipes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Home tab (recipe of the day, category rows with ratings, taps, More) and the tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h2400dp")
public class HomeTabTest {

    /**
     * Built fresh for each test by seedReviewsAndStart.
     */
    private HomeActivity home;

    @Before
    public void seedReviewsAndStart() {
        // Clears data written by earlier tests, so each recipe's review count is exactly what the
        // loop below writes.
        FirebaseDatabase.reset();
        // recipe i gets 1 + i % 3 reviews of 5, 4, 3 stars: 1 review averages 5, 2 give 4.5, 3 give 4
        DatabaseReference posts = FirebaseDatabase.getInstance().getReference().child("posts/user-posts");
        // Seeding goes by the loader's order while assertRating looks recipes up in
        // HomeActivity.recipes, so both lists must hold the recipes in the same order.
        List<Recipe> bundled = new RecipeLoader(RuntimeEnvironment.getApplication()).loadRecipes();
        for (int i = 0; i < bundled.size(); i++) {
            for (int k = 0; k < reviews(i); k++) {
                // Review k gets 5 - k stars; for index 5, reviews(5) is 3, giving review0=5,
                // review1=4, review2=3.
                posts.child(bundled.get(i).getNumber() + "/review" + k + "/starCount").setValue(5 - k);
            }
        }
        // setup() runs create, start and resume; idling then runs posted work, including the
        // database callbacks that fill in ratings.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void cleanUp() {
        // HomeActivity.recipes is static, so it is emptied here to keep this test's list from
        // carrying into the next.
        FirebaseDatabase.reset();
        HomeActivity.recipes = new ArrayList<>();
        new File("data/data/com.seltaria.mushroomrecipes/shoplist.json").delete(); // made by the shopping tab
    }

    /**
     * Counts cycle 1, 2, 3 with the index: 0 gives 1, 4 gives 2, 8 gives 3.
     */
    private static int reviews(int index) {
        return 1 + index % 3;
    }

    /**
     * Returns the first recipe with an equal title; a title not in the list fails the test and
     * names the title.
     */
    private int indexOf(String title) {
        for (int i = 0; i < HomeActivity.recipes.size(); i++) {
            if (HomeActivity.recipes.get(i).getTitle().equals(title)) return i;
        }
        throw new AssertionError("not a recipe: " + title);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The view with this id is a container whose first child is the RatingBar.
     */
    private static float stars(View view, int id) {
        return ((android.widget.RatingBar) ((ViewGroup) view.findViewById(id)).getChildAt(0)).getRating();
    }

    /** The shown reviews count and stars of the recipe with this title match the seeded reviews. */
    private void assertRating(String title, String count, float stars) {
        int reviews = reviews(indexOf(title));
        assertEquals(title, String.valueOf(reviews), count);
        // The mean of 5, 4, ... over n reviews is 5 - (n - 1) / 2: n = 3 gives (5 + 4 + 3) / 3 =
        // 4; the 0.01 delta absorbs float rounding.
        assertEquals(title, 5 - (reviews - 1) / 2f, stars, 0.01);
    }

    /**
     * The outer list and each category row's inner list share R.id.recycleView; searching from the
     * fragment's root finds the outer one, because findViewById checks a view before its children.
     */
    private RecyclerView homeList() {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) return fragment.getView().findViewById(R.id.recycleView);
        }
        throw new AssertionError("no home tab");
    }

    /**
     * Throws a NullPointerException if the position is not laid out.
     */
    private View row(int position) {
        return homeList().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Checks the target is RecipeActivity and returns the first element of the ArrayList of
     * recipes in the "numRecipe" extra.
     */
    private static Recipe opened(Intent intent) {
        assertEquals(RecipeActivity.class.getName(), intent.getComponent().getClassName());
        return ((ArrayList<Recipe>) intent.getSerializableExtra("numRecipe")).get(0);
    }

    @Test
    public void homeShowsRecipeOfTheDayAndFourCategoryRowsWithTheirRatings() {
        // Row 0 is the recipe of the day; its title picks the recipe whose seeded rating must
        // match.
        View day = row(0);
        assertRating(text(day, R.id.titleRandom), text(day, R.id.kolRandom), stars(day, R.id.barRandom));

        // Row category + 1 must carry the name from textCategory1..4 and only recipes whose
        // getCategory() equals category, counted from 0.
        int[] names = {R.string.textCategory1, R.string.textCategory2, R.string.textCategory3, R.string.textCategory4};
        for (int category = 0; category < 4; category++) {
            View row = row(category + 1);
            assertEquals(home.getString(names[category]), text(row, R.id.nameCategory));
            RecyclerView recipes = row.findViewById(R.id.recycleView);
            Set<String> titles = new HashSet<>();
            for (int j = 0; j < recipes.getChildCount(); j++) {
                View item = recipes.getChildAt(j);
                String title = text(item, R.id.textRecipe);
                titles.add(title);
                assertEquals(title, category, HomeActivity.recipes.get(indexOf(title)).getCategory());
                assertRating(title, text(item, R.id.textKol), stars(item, R.id.ratingBar));
            }
            // The set counts distinct titles, so a duplicated recipe makes this fail even if five
            // children are shown.
            assertEquals(5, titles.size());
        }
    }

    @Test
    public void tapsOpenTheRecipeAndMoreOpensTheCategoryList() {
        // Tapping the recipe-of-the-day row must start RecipeActivity with the recipe it shows.
        row(0).performClick();
        assertEquals(text(row(0), R.id.titleRandom), opened(shadowOf(home).getNextStartedActivity()).getTitle());

        for (int category = 0; category < 4; category++) {
            // Child 4 is the fifth, last item of the category row.
            View item = ((RecyclerView) row(category + 1).findViewById(R.id.recycleView)).getChildAt(4);
            item.performClick();
            assertEquals(text(item, R.id.textRecipe), opened(shadowOf(home).getNextStartedActivity()).getTitle());

            row(category + 1).findViewById(R.id.buttonMore).performClick();
            Intent list = shadowOf(home).getNextStartedActivity();
            assertEquals(RecipesListActivity.class.getName(), list.getComponent().getClassName());
            // The -1 default means a missing extra fails instead of passing as category 0.
            assertEquals(category, list.getIntExtra("numCategory", -1));
        }
    }

    /**
     * The TabLayout is looked up among the siblings of the view pager inside their shared parent.
     */
    private static TabLayout tabs(HomeActivity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.viewpager).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TabLayout) return (TabLayout) root.getChildAt(i);
        }
        throw new AssertionError("no tab bar");
    }

    private static int icon(TabLayout tabs, int position) {
        // Each tab's custom view is an ImageView; the check uses the resource id its drawable was
        // created from.
        return shadowOf(((ImageView) tabs.getTabAt(position).getCustomView()).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabIconsFollowTheSelectedTabAndTheLauncherShortcutsOpenTabsOneAndTwo() throws Exception {
        TabLayout tabs = tabs(home);
        // The selected tab shows the filled icon and the others show outline icons; each select()
        // below moves the filled one.
        assertEquals(R.drawable.ic_home_black_24dp, icon(tabs, 0));
        assertEquals(R.drawable.ic_heart_outline_black_24dp, icon(tabs, 1));
        tabs.getTabAt(1).select();
        assertEquals(R.drawable.ic_home_outline_black_24dp, icon(tabs, 0));
        assertEquals(R.drawable.ic_heart_black_24dp, icon(tabs, 1));
        tabs.getTabAt(2).select();
        assertEquals(R.drawable.ic_heart_outline_black_24dp, icon(tabs, 1));
        assertEquals(R.drawable.ic_cart_black_24dp, icon(tabs, 2));
        tabs.getTabAt(0).select();
        assertEquals(R.drawable.ic_home_black_24dp, icon(tabs, 0));
        assertEquals(R.drawable.ic_cart_outline_black_24dp, icon(tabs, 2));

        // the launcher activity declares the shortcuts; each one's intent opens Home on its tab
        assertEquals(R.xml.shortcuts, home.getPackageManager().getActivityInfo(new ComponentName(home,
                SplashScreenActivity.class), PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts"));
        // Each intent tag in the shortcuts XML is turned into an Intent with its action and target
        // class, a new HomeActivity is launched with it, and the tab it selects must also be the
        // pager's current page.
        List<Integer> opened = new ArrayList<>();
        XmlResourceParser shortcuts = home.getResources().getXml(R.xml.shortcuts);
        // Shortcut attributes are read in the Android resource namespace.
        String android = "http://schemas.android.com/apk/res/android";
        for (int event = shortcuts.next(); event != XmlResourceParser.END_DOCUMENT; event = shortcuts.next()) {
            if (event == XmlResourceParser.START_TAG && shortcuts.getName().equals("intent")) {
                Intent intent = new Intent(shortcuts.getAttributeValue(android, "action")).setClassName(
                        shortcuts.getAttributeValue(android, "targetPackage"), shortcuts.getAttributeValue(android, "targetClass"));
                HomeActivity shortcut = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(tabs(shortcut).getSelectedTabPosition(),
                        ((ViewPager) shortcut.findViewById(R.id.viewpager)).getCurrentItem());
                opened.add(tabs(shortcut).getSelectedTabPosition());
            }
        }
        // There must be exactly two shortcuts, opening tabs 1 and 2 in that order.
        assertEquals(List.of(1, 2), opened);
    }
}
