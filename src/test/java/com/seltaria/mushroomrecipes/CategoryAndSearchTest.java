/*
 * Each test starts a real HomeActivity, replays the intent it started into the category list or
 * FindActivity, and compares the titles on screen with titles computed here from
 * HomeActivity.recipes. The checks therefore follow whatever recipes were loaded, not fixed
 * titles. A tapped row is checked through the one-recipe list in the numRecipe extra of the
 * started RecipeActivity intent.
 */
package com.seltaria.mushroomrecipes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A category's recipe list and the search, each opening a tapped recipe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CategoryAndSearchTest {

    @After
    public void cleanUp() {
        // RecipesListActivity.recipes reuses this static list whenever it is non-empty, so
        // emptying it makes the next test load the recipes afresh.
        HomeActivity.recipes = new ArrayList<>();
    }

    private static Recipe opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), intent.getComponent().getClassName());
        return ((ArrayList<Recipe>) intent.getSerializableExtra("numRecipe")).get(0);
    }

    /**
     * A negative category matches any category. Only the title is lowercased, so part must already
     * be lowercase: "soup" matches "Mushroom Soup", but "Soup" would not.
     */
    private static List<String> titles(List<Recipe> recipes, int category, String part) {
        List<String> titles = new ArrayList<>();
        for (Recipe recipe : recipes) {
            if ((category < 0 || recipe.getCategory() == category) && recipe.getTitle().toLowerCase().contains(part)) {
                titles.add(recipe.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void categoryListShowsThatCategorysRecipesAndATapOpensOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Category 2 is the third entry of categoryTitles, which is why the toolbar title is
        // expected to be textCategory3.
        home.openCategory(2);
        // Building the list from the intent that home started carries the numCategory extra into
        // it.
        Activity list = Robolectric.buildActivity(RecipesListActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(list.getString(R.string.textCategory3), ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        ListView listView = list.findViewById(R.id.recipesList);
        List<String> expected = titles(HomeActivity.recipes, 2, "");
        assertEquals(expected, ViewTexts.of(listView));
        // Tapping position 3 needs at least four recipes in category 2. The expected title comes
        // from the same index of the computed list.
        shadowOf(listView).performItemClick(3);
        assertEquals(expected.get(3), opened(list).getTitle());
    }

    @Test
    public void searchFromTheToolbarNarrowsByTitleOpensATapAndShowsAllWhenEmpty() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        Activity find = Robolectric.buildActivity(FindActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        ListView listView = find.findViewById(R.id.foundList);
        SearchView search = find.findViewById(R.id.searchRecipe);

        // Setting the query without submitting fires onQueryTextChange. The upper-case "SOUP"
        // still matches because find ignores case.
        search.setQuery("SOUP", false);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> soups = titles(HomeActivity.recipes, -1, "soup");
        assertEquals(soups, ViewTexts.of(listView));
        shadowOf(listView).performItemClick(1);
        assertEquals(soups.get(1), opened(find).getTitle());

        // An empty query must bring back every recipe of every category.
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles(HomeActivity.recipes, -1, ""), ViewTexts.of(listView));
    }
}
