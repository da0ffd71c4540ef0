/*
 * Robolectric tests of RecipeActivity: what it shows for a recipe passed as an extra or through a
 * link, the favourite and cooked toggles, sharing, the reviews screen, and its database listeners.
 * open() and screen() are also used by IngredientsTest; they pass a one-recipe list in "numRecipe"
 * as the app's lists do. listeners() counts registered database listeners on a path by reading
 * FirebaseDatabase's private "listenings" list through reflection. Each test starts from a reset
 * database and ends signed out, with the shopping-list file deleted.
 */
package com.seltaria.mushroomrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecipeScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Removes reviews and favourites that other tests wrote.
        FirebaseDatabase.reset();
    }

    @After
    public void tearDown() {
        // Screens may create the shopping-list file, so it is deleted here along with signing out.
        FirebaseAuth.getInstance().signOut();
        new File("data/data/" + app.getPackageName() + "/shoplist.json").delete();
    }

    /** Opens recipe {@code index} as the app's lists do: the recipe itself in the "numRecipe" extra. */
    static RecipeActivity open(int index) {
        return screen(index).get();
    }

    /**
     * Returns the controller rather than the activity so tests can drive pause, stop, restart and
     * destroy.
     */
    static ActivityController<RecipeActivity> screen(int index) {
        ArrayList<Recipe> one = new ArrayList<>();
        // Index counts into the bundled list: index 0 has number 500000, index 2 has 500002.
        one.add(new RecipeLoader(RuntimeEnvironment.getApplication()).loadRecipes().get(index));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class).putExtra("numRecipe", one);
        ActivityController<RecipeActivity> screen = Robolectric.buildActivity(RecipeActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** How many listeners the database stand-in holds at this path, as "Favorites/uid". */
    static int listeners(String path) throws Exception {
        // Each entry has a private "path" list of segments; joining it with "/" is what gets
        // compared to the given path.
        Field all = FirebaseDatabase.class.getDeclaredField("listenings");
        all.setAccessible(true);
        int count = 0;
        for (Object listening : (List<?>) all.get(FirebaseDatabase.getInstance())) {
            Field at = listening.getClass().getDeclaredField("path");
            at.setAccessible(true);
            count += path.equals(String.join("/", (List<String>) at.get(listening))) ? 1 : 0;
        }
        return count;
    }

    static String toastText() {
        // The app's toasts use a custom view, so the text is read from its R.id.textToast.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textToast)).getText().toString();
    }

    private static Map<String, Object> review(long stars) {
        Map<String, Object> post = new HashMap<>();
        post.put("starCount", stars);
        post.put("body", "tasty");
        post.put("author", "Reader");
        return post;
    }

    @Test
    public void extraShowsTitleAuthorImageRatingAndNumberedDirections() {
        // Four reviews of 5, 4, 4 and 4 stars on recipe 500000.
        DatabaseReference posts = FirebaseDatabase.getInstance().getReference().child("posts/user-posts/500000");
        posts.child("a").setValue(review(5));
        posts.child("b").setValue(review(4));
        posts.child("c").setValue(review(4));
        posts.child("d").setValue(review(4));

        RecipeActivity activity = open(0);

        // ViewTexts.of lists texts in view-tree order, which puts each step number just before its
        // direction.
        List<String> shown = ViewTexts.of(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Cream of Mushroom Soup"));
        assertTrue(shown.toString(), shown.contains("Anna K."));
        // 17 / 4 = 4.25, rounded half up
        assertEquals("4.3", ((TextView) activity.findViewById(R.id.textMark)).getText().toString());
        assertEquals("(4)", ((TextView) activity.findViewById(R.id.textKol)).getText().toString());
        ImageView image = activity.findViewById(R.id.recipeImage);
        // With no picture loaded, the image shows the empty_image drawable.
        assertEquals(R.drawable.empty_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Directions tab: the text after "N. " and the step number beside it
        int step = shown.indexOf("Slice the mushrooms and chop the onion.");
        assertTrue(shown.toString(), step > 0);
        assertEquals("1", shown.get(step - 1));
        assertEquals("2", shown.get(step + 1));
        assertEquals("Fry both in butter for 10 minutes.", shown.get(step + 2));
    }

    @Test
    public void linkWithNumOpensThatRecipeAndHidesAnEmptyAuthor() {
        // A VIEW intent whose link carries num=1 opens bundled recipe 1 without any extra.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://seltaria.com/recipe?num=1"));
        RecipeActivity activity = Robolectric.buildActivity(RecipeActivity.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String title = new RecipeLoader(app).loadRecipes().get(1).getTitle();
        assertEquals(title, ((TextView) activity.findViewById(R.id.recipeTitle)).getText().toString());
        // That recipe has no author, so both the label and the name are gone; with no reviews the
        // mark is "0" and the count "(0)".
        assertEquals(View.GONE, activity.findViewById(R.id.textAuthor).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textName).getVisibility());
        assertEquals("0", ((TextView) activity.findViewById(R.id.textMark)).getText().toString());
        assertEquals("(0)", ((TextView) activity.findViewById(R.id.textKol)).getText().toString());
    }

    @Test
    public void favouriteAndCookedTogglesKeepTheOtherSavedIds() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("recipe-screen-" + System.nanoTime() + "@test.org", "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Both lists store recipe numbers joined with no separator; the pre-set values must
        // survive the toggles.
        app.getSharedPreferences("myfavoritesnew", Context.MODE_PRIVATE).edit().putString("numbers", "500001").commit();
        app.getSharedPreferences("mymade", Context.MODE_PRIVATE).edit().putString("numbers", "500003").commit();
        RecipeActivity activity = open(2);
        TextView favour = activity.findViewById(R.id.buttonFavor);
        TextView made = activity.findViewById(R.id.buttonMade);
        int active = ContextCompat.getColor(app, R.color.activeFavor);
        int plain = ContextCompat.getColor(app, R.color.textBlue);
        final Object[] node = new Object[1];
        // Records the user's Favorites node so the test can check the screen mirrors the list
        // there.
        FirebaseDatabase.getInstance().getReference().child("Favorites").child(uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                node[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        favour.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Adding appends 500002 to the existing 500001, locally and in the node, and colours the
        // button activeFavor.
        assertEquals("500001500002", app.getSharedPreferences("myfavoritesnew", 0).getString("numbers", null));
        assertEquals("500001500002", node[0]);
        assertEquals("Added to favorites", toastText());
        assertEquals(active, favour.getCurrentTextColor());

        favour.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing takes out only 500002 and restores the textBlue colour.
        assertEquals("500001", app.getSharedPreferences("myfavoritesnew", 0).getString("numbers", null));
        assertEquals("500001", node[0]);
        assertEquals("Removed from favorites", toastText());
        assertEquals(plain, favour.getCurrentTextColor());

        made.performClick();
        // Cooked works the same way, appending after the stored 500003.
        assertEquals("500003500002", app.getSharedPreferences("mymade", 0).getString("numbers", null));
        assertEquals("Added to cooked", toastText());
        assertEquals(active, made.getCurrentTextColor());
        // Reopened, the screen shows the saved state
        assertEquals(active, ((TextView) open(2).findViewById(R.id.buttonMade)).getCurrentTextColor());

        made.performClick();
        assertEquals("500003", app.getSharedPreferences("mymade", 0).getString("numbers", null));
        assertEquals("Removed from cooked", toastText());
        assertEquals(plain, made.getCurrentTextColor());
    }

    @Test
    public void shareSendsTheRecipeAndTheCalorieItemOpensTheTable() {
        RecipeActivity activity = open(0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Share starts a chooser wrapping ACTION_SEND; its text is the title, an ingredients
        // block, then directions numbered "N. ".
        toolbar.getMenu().performIdentifierAction(R.id.itemShare, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Cream of Mushroom Soup\nIngredients:\n\nChampignons - 400 g\nOnion - 1\n"));
        assertTrue(text, text.contains("\nDirections:\n\n1. Slice the mushrooms and chop the onion.\n2. Fry both"));

        toolbar.getMenu().performIdentifierAction(R.id.itemKcal, 0);
        assertEquals(KcalActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reviewsOpenWithIdAndTitleOnlyWithANetwork() {
        RecipeActivity activity = open(0);

        // The rate button opens FeedbacksActivity with the recipe number as a string and the
        // title.
        activity.findViewById(R.id.buttonRate).performClick();
        Intent reviews = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbacksActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals("500000", reviews.getStringExtra("numRecipe"));
        assertEquals("Cream of Mushroom Soup", reviews.getStringExtra("titleRecipe"));

        // With no active network, tapping the rating view starts nothing and shows a toast
        // instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.rateView).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("No internet connection", toastText());
    }

    @Test
    public void restartsKeepOneFavouritesListenerAndClosingEndsBoth() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("recipe-screen-" + System.nanoTime() + "@test.org", "secret1");
        String favourites = "Favorites/" + FirebaseAuth.getInstance().getCurrentUser().getUid();
        ActivityController<RecipeActivity> screen = screen(0);
        // Two restart cycles leave one listener on the favourites node and one on the recipe's
        // reviews.
        screen.pause().stop().restart().resume().pause().stop().restart().resume();
        assertEquals(1, listeners(favourites));
        assertEquals(1, listeners("posts/user-posts/500000"));

        // Destroying the screen removes both.
        screen.pause().stop().destroy();
        assertEquals(0, listeners(favourites) + listeners("posts/user-posts/500000"));
    }

    @Test
    public void aSecondRecipeScreenLeavesTheFirstItsOwnBanner() throws Exception {
        RecipeActivity first = open(0);
        open(1);
        Field banner = RecipeActivity.class.getDeclaredField("adView");
        banner.setAccessible(true);
        // The first screen's adView field must still hold its own banner after a second screen is
        // opened.
        assertSame(first.findViewById(R.id.adView), banner.get(first));
    }
}
