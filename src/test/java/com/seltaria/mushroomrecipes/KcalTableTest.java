/*
 * Robolectric tests of KcalActivity's nutrition table: each row's texts, filtering through the
 * toolbar's search field, and the Russian table under the "ru" qualifier. open() builds the
 * activity and drains the looper; search() types into the SearchView and drains it again so the
 * filtered list is in place; names() reads row names straight from the adapter, so it sees every
 * row, laid out or not.
 */
package com.seltaria.mushroomrecipes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class KcalTableTest {

    /**
     * Built per test by open(), which must run before search() or names().
     */
    private KcalActivity kcal;

    private void open() {
        kcal = Robolectric.buildActivity(KcalActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the toolbar's search field as a user does. */
    private void search(String text) {
        Toolbar toolbar = kcal.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Passing false only changes the query text, which is what filters; it does not submit.
        searchView.setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the rows the list holds. */
    private List<String> names() {
        ListView list = kcal.findViewById(R.id.kcalList);
        List<String> names = new ArrayList<>();
        // Footer rows are counted at the end of the adapter, so they are left out and only
        // NutritionInfo items are cast.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(((NutritionInfo) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void tableShowsRowsAndSearchFiltersByNameIgnoringCase() {
        open();
        ListView list = kcal.findViewById(R.id.kcalList);
        // Each row reads name, three figures to one decimal, then a whole number.
        assertEquals(List.of("Champignons", "4.3", "1.0", "0.1", "27"), ViewTexts.of(list.getChildAt(0)));
        assertEquals(List.of("Oyster mushrooms", "3.3", "0.4", "6.1", "33"), ViewTexts.of(list.getChildAt(3)));
        assertEquals(17, names().size());

        // Upper-case "PORC" matches "Porcini" and "Dried porcini", so matching ignores case and
        // finds the text anywhere in the name.
        search("PORC");
        assertEquals(List.of("Porcini", "Dried porcini"), names());
        assertEquals(List.of("Porcini", "3.7", "1.7", "1.1", "34"), ViewTexts.of(list.getChildAt(0)));
        // An empty query brings back all 17 rows.
        search("");
        assertEquals(17, names().size());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianLanguageGetsRussianTable() {
        open();
        ListView list = kcal.findViewById(R.id.kcalList);
        assertEquals(List.of("Шампиньоны", "4.3", "1.0", "0.1", "27"), ViewTexts.of(list.getChildAt(0)));
        assertEquals(17, names().size());
    }
}
