/*
 * Robolectric tests of the shopping list tab in HomeActivity, which shows ingredients grouped by
 * recipe and read from shoplist.json. A long press enters an edit mode in which taps check and
 * uncheck items, and the delete button removes the checked ones. setUp resets FirebaseDatabase and
 * writes START to the file before Home is built; each test then opens the tab, acts on rows found
 * by their ingredient text, and compares the shown texts, check marks, edit mode and file
 * contents. The signed-in tests also listen to the user's Ingredients node, to see local changes
 * written up and remote changes read back. tearDown ends the activity's lifecycle, signs out and
 * deletes the file.
 */
package com.seltaria.mushroomrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {

    private static final File LIST = new File("data/data/com.seltaria.mushroomrecipes/shoplist.json");
    /**
     * The list is an Ingredients array of recipe objects, each holding an array of index-to-name
     * objects: a risotto with three items and a pie with one.
     */
    private static final String START = "{\"Ingredients\":[{\"Mushroom Risotto\":[{\"0\":\"Rice\"},{\"1\":\"Butter\"},"
            + "{\"2\":\"Onion\"}]},{\"Mushroom Pie\":[{\"0\":\"Flour\"}]}]}";

    /**
     * Kept so tearDown can pause, stop and destroy the same activity the test opened.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        FirebaseDatabase.reset();
        // Writing the file before any activity is built means Home shows START once the tab opens.
        Files.write(LIST.toPath(), START.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        FirebaseAuth.getInstance().signOut();
        LIST.delete();
    }

    /** Starts Home and selects the shopping list tab as a user does. */
    private void openShoppingTab() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Home's own tab row sits beside its toolbar (the favourites tab holds another R.id.tabs).
        ViewGroup root = (ViewGroup) home.findViewById(R.id.toolbar).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TabLayout) {
                ((TabLayout) root.getChildAt(i)).getTabAt(2).select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> shown() {
        // Idles first so pending list updates have been drawn before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return ViewTexts.of(home.findViewById(R.id.shoppingList));
    }

    /** The row (item_recipe_ing's "layout") that shows this ingredient. */
    private View row(String ingredient) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = home.findViewById(R.id.shoppingList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.textIngredient);
            // Rows without a textIngredient view are skipped; the error names what was shown to
            // make a misspelt ingredient easy to spot.
            if (text != null && text.getText().toString().equals(ingredient)) {
                return list.getChildAt(i).findViewById(R.id.layout);
            }
        }
        throw new AssertionError("no row " + ingredient + " in " + shown());
    }

    private boolean checked(String ingredient) {
        ImageView mark = row(ingredient).findViewById(R.id.imageCart);
        // A visible mark with any drawable other than icon_shopping_checked counts as unchecked.
        return mark.getVisibility() == View.VISIBLE
                && shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.icon_shopping_checked;
    }

    private boolean editMode() {
        boolean toolbar = home.findViewById(R.id.toolbarBack).getVisibility() == View.VISIBLE;
        // Edit mode is read from toolbarBack's visibility, and this assert checks that the delete
        // button always agrees with it.
        assertEquals(toolbar, home.findViewById(R.id.buttonDel).getVisibility() == View.VISIBLE);
        return toolbar;
    }

    private String file() throws Exception {
        return new String(Files.readAllBytes(LIST.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void listShowsGroupsAndDeleteRemovesCheckedItems() throws Exception {
        openShoppingTab();
        assertEquals(List.of("Mushroom Risotto", "Rice", "Butter", "Onion", "Mushroom Pie", "Flour"), shown());
        ViewGroup list = home.findViewById(R.id.shoppingList);
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.imageRecipe)).getDrawable());
        assertFalse(editMode());

        row("Butter").performLongClick();
        assertTrue(editMode());
        row("Flour").performClick();
        // The long press enters edit mode and checks Butter, then a plain tap in edit mode checks
        // Flour.
        assertTrue(checked("Butter") && checked("Flour") && !checked("Rice"));

        home.findViewById(R.id.buttonDel).performClick();
        assertEquals(List.of("Mushroom Risotto", "Rice", "Onion"), shown());
        // The pie group disappears with its only item, and the risotto items are renumbered in the
        // file: Onion moves from index 2 to 1.
        assertEquals("{\"Ingredients\":[{\"Mushroom Risotto\":[{\"0\":\"Rice\"},{\"1\":\"Onion\"}]}]}", file());
        assertFalse(editMode());
    }

    @Test
    public void tapsToggleOnlyInEditModeAndBackArrowUnchecksAll() {
        openShoppingTab();
        row("Rice").performClick();
        // Outside edit mode a tap neither checks the row nor enters edit mode.
        assertFalse(checked("Rice") || editMode());

        row("Rice").performLongClick();
        row("Onion").performClick();
        row("Flour").performClick();
        // The second tap unchecks Flour again, so taps toggle.
        row("Flour").performClick();
        assertTrue(checked("Rice") && checked("Onion") && !checked("Flour") && editMode());

        Toolbar back = home.findViewById(R.id.toolbarBack);
        assertEquals(home.getString(R.string.shoppingList), back.getTitle().toString());
        for (int i = 0; i < back.getChildCount(); i++) {
            if (back.getChildAt(i) instanceof ImageButton) {
                // The toolbar's navigation arrow is its ImageButton child; tapping it leaves edit
                // mode and unchecks every item.
                back.getChildAt(i).performClick();
            }
        }
        assertFalse(editMode() || checked("Rice") || checked("Onion"));

        // Unchecking the last checked item leaves edit mode too.
        row("Butter").performLongClick();
        row("Butter").performClick();
        assertFalse(editMode() || checked("Butter"));
    }

    @Test
    public void signedInDeleteWritesUserNodeAndRemoteChangeReplacesList() throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("shopping-" + System.nanoTime() + "@example.com", "secret1");
        String uid = auth.getCurrentUser().getUid();
        openShoppingTab();
        // A one-element array lets the anonymous listener hand its value back to the test.
        Object[] remote = new Object[1];
        FirebaseDatabase.getInstance().getReference().child("Ingredients").child(uid)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        remote[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        // An empty node takes the local list.
        assertEquals(new JSONObject(START).toString(), remote[0]);

        row("Rice").performLongClick();
        row("Butter").performClick();
        // Rice, Butter and Onion are the whole risotto group, so deleting them leaves only the pie
        // on screen and in the database node.
        row("Onion").performClick();
        home.findViewById(R.id.buttonDel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String left = "{\"Ingredients\":[{\"Mushroom Pie\":[{\"0\":\"Flour\"}]}]}";
        assertEquals(left, remote[0]);
        assertEquals(List.of("Mushroom Pie", "Flour"), shown());

        String elsewhere = "{\"Ingredients\":[{\"Mushroom Pasta\":[{\"0\":\"Pasta\"},{\"1\":\"Cream\"}]}]}";
        // A write from outside replaces both the shown list and the local file with the remote
        // value.
        FirebaseDatabase.getInstance().getReference().child("Ingredients").child(uid).setValue(elsewhere);
        assertEquals(List.of("Mushroom Pasta", "Pasta", "Cream"), shown());
        assertEquals(elsewhere, file());
    }

    @Test
    public void signedInResumesKeepOneListener() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("shopping-" + System.nanoTime() + "@example.com", "secret1");
        openShoppingTab();
        // Two pause and resume cycles; the assertion expects RecipeScreenTest.listeners to report
        // 1 for this user's Ingredients path afterwards.
        controller.pause().resume().pause().resume();
        assertEquals(1, RecipeScreenTest.listeners("Ingredients/" + FirebaseAuth.getInstance().getCurrentUser().getUid()));
    }
}
