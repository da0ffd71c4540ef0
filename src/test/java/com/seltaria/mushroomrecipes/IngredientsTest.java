/*
 * Robolectric tests of RecipeActivity's ingredient list and the shopping-list file it keeps.
 * Screens are opened through RecipeScreenTest; tapping a row toggles that ingredient in the file
 * and swaps its cart icon, and the Add all button adds or removes all the recipe's ingredients at
 * once. The file holds one "Ingredients" array with one object per recipe title, each listing
 * entries keyed "0", "1", ... in the recipe's ingredient order, so keys are renumbered when one is
 * removed. With a user signed in, the same JSON string is also kept under Ingredients/uid in the
 * database and read back from it. Before and after each test the file is deleted; afterwards the
 * user is signed out.
 */
package com.seltaria.mushroomrecipes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IngredientsTest {

    private static final String SOUP = "Cream of Mushroom Soup";
    /**
     * Tests seed, read and delete the list at this relative path.
     */
    private final File shopList = new File("data/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/shoplist.json");

    @Before
    public void setUp() {
        // Clears any remote list an earlier test left, so it cannot be merged into this test's
        // file.
        FirebaseDatabase.reset();
        shopList.delete();
    }

    @After
    public void tearDown() {
        // Signing out keeps the next test from mirroring its list to this user's node.
        FirebaseAuth.getInstance().signOut();
        shopList.delete();
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recipeList);
        // Null holder, and a NullPointerException, if the position is not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int cartIcon(Activity activity, int position) {
        ImageView icon = row(activity, position).findViewById(R.id.imageCart);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void tap(Activity activity, int position) {
        row(activity, position).performClick();
        // Draining the looper lets the file write and any database callbacks finish before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String saved() throws Exception {
        return new String(Files.readAllBytes(shopList.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void tapsPutIngredientsInAndOutOfTheShoppingListAndReopeningShowsThem() throws Exception {
        // Recipe 0 is the soup named by SOUP.
        Activity activity = RecipeScreenTest.open(0);

        tap(activity, 1);
        tap(activity, 3);
        // Onion (ingredient 1) and Potatoes (ingredient 3) are saved as "0" and "1": keys are
        // places in the saved list, not ingredient positions.
        assertEquals("{\"Ingredients\":[{\"" + SOUP + "\":[{\"0\":\"Onion - 1\"},{\"1\":\"Potatoes - 2\"}]}]}", saved());
        assertEquals(R.drawable.icon_shopping_checked, cartIcon(activity, 3));
        assertEquals("Added to the shopping list", RecipeScreenTest.toastText());

        tap(activity, 1);
        // Removing Onion renumbers Potatoes from "1" to "0".
        assertEquals("{\"Ingredients\":[{\"" + SOUP + "\":[{\"0\":\"Potatoes - 2\"}]}]}", saved());
        assertEquals(R.drawable.icon_shopping_uncheck, cartIcon(activity, 1));
        assertEquals("Removed from the shopping list", RecipeScreenTest.toastText());

        // A new screen reads the file again, so the icons come back as left; with some but not all
        // ingredients saved, the button offers to add all.
        Activity again = RecipeScreenTest.open(0);
        assertEquals(R.drawable.icon_shopping_uncheck, cartIcon(again, 1));
        assertEquals(R.drawable.icon_shopping_checked, cartIcon(again, 3));
        Button addAll = again.findViewById(R.id.buttonAddAll);
        assertEquals(View.VISIBLE, addAll.getVisibility());
        assertEquals("Add all to the shopping list", addAll.getText().toString());
    }

    @Test
    public void addAllAndRemoveAllKeepOtherRecipesEntries() throws Exception {
        // Another recipe's entry, which both Add all and Remove all must leave in place.
        Files.write(shopList.toPath(), "{\"Ingredients\":[{\"Other\":[{\"0\":\"Rice\"}]}]}".getBytes(StandardCharsets.UTF_8));
        Activity activity = RecipeScreenTest.open(0);
        Button addAll = activity.findViewById(R.id.buttonAddAll);
        // The button is hidden while this recipe has nothing in the list.
        assertEquals(View.INVISIBLE, addAll.getVisibility());

        addAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Add all appends one soup object after "Other" holding all six ingredients in recipe
        // order.
        assertEquals("{\"Ingredients\":[{\"Other\":[{\"0\":\"Rice\"}]},{\"" + SOUP + "\":[{\"0\":\"Champignons - 400 g\"},"
                + "{\"1\":\"Onion - 1\"},{\"2\":\"Butter - 30 g\"},{\"3\":\"Potatoes - 2\"},{\"4\":\"Cream 20% - 200 ml\"},"
                + "{\"5\":\"Salt, pepper - to taste\"}]}]}", saved());
        assertEquals(R.drawable.icon_shopping_checked, cartIcon(activity, 5));
        // Once every ingredient is in, the same button turns into Remove all.
        assertEquals("Remove all from the shopping list", addAll.getText().toString());
        assertEquals(View.VISIBLE, addAll.getVisibility());

        addAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Remove all drops only the soup object, and the button hides again.
        assertEquals("{\"Ingredients\":[{\"Other\":[{\"0\":\"Rice\"}]}]}", saved());
        assertEquals(R.drawable.icon_shopping_uncheck, cartIcon(activity, 0));
        assertEquals("Removed from the shopping list", RecipeScreenTest.toastText());
        assertEquals(View.INVISIBLE, addAll.getVisibility());
    }

    @Test
    public void signedInTheListFollowsAndFillsTheUsersIngredientsNode() throws Exception {
        // Creating the user also signs it in, which the getCurrentUser() call below relies on.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ingredients-" + System.nanoTime() + "@test.org", "secret1");
        DatabaseReference node = FirebaseDatabase.getInstance().getReference().child("Ingredients")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The node stores the whole list as one JSON string rather than as child nodes.
        node.setValue("{\"Ingredients\":[{\"" + SOUP + "\":[{\"0\":\"Butter - 30 g\"}]}]}");
        final Object[] value = new Object[1];
        node.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Keeps the node's latest value so the test can see what the screen writes back.
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        Activity activity = RecipeScreenTest.open(0);
        // The remote list reaches the file and the screen
        assertEquals(R.drawable.icon_shopping_checked, cartIcon(activity, 2));
        assertEquals("{\"Ingredients\":[{\"" + SOUP + "\":[{\"0\":\"Butter - 30 g\"}]}]}", saved());

        tap(activity, 0);
        // Champignons is tapped after Butter was loaded but is saved before it, because entries
        // follow ingredient order.
        String both = "{\"Ingredients\":[{\"" + SOUP + "\":[{\"0\":\"Champignons - 400 g\"},{\"1\":\"Butter - 30 g\"}]}]}";
        assertEquals(both, saved());
        assertEquals(both, value[0]);
    }

    @Test
    public void aRemoteListWithoutThisRecipeKeepsTheOtherOnACheckAndRestartsKeepOneListener() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ingredients-" + System.nanoTime() + "@test.org", "secret1");
        String path = "Ingredients/" + FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference node = FirebaseDatabase.getInstance().getReference().child(path);
        node.setValue("{\"Ingredients\":[{\"" + SOUP + "\":[{\"0\":\"Butter - 30 g\"}]}]}");
        ActivityController<RecipeActivity> screen = RecipeScreenTest.screen(0);

        // Another device leaves only another recipe's entry
        node.setValue("{\"Ingredients\":[{\"Other\":[{\"0\":\"Rice\"}]}]}");
        // Idling delivers the remote change to the open screen before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        tap(screen.get(), 0);
        // The tap merges into the new remote list: "Other" stays and the soup holds only the
        // tapped ingredient, since the remote change dropped Butter.
        assertEquals("{\"Ingredients\":[{\"Other\":[{\"0\":\"Rice\"}]},{\"" + SOUP + "\":[{\"0\":\"Champignons - 400 g\"}]}]}", saved());

        // Two restart cycles must still leave exactly one listener on the user's node, so restarts
        // do not stack listeners.
        screen.pause().stop().restart().resume().pause().stop().restart().resume();
        assertEquals(1, RecipeScreenTest.listeners(path));
    }
}
