/*
 * Checks the start path end to end: the splash activity, after the main looper has run 11
 * simulated seconds, starts HomeActivity. Home's visible texts must then include at least two
 * titles read from the bundled recipes resource.
 */
package com.seltaria.mushroomrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensHomeWhoseTabShowsRecipeTitles() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Eleven seconds of simulated time lets the splash's posted delay run out, so by now it
        // has started its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = ViewTexts.of(home.getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        try (InputStream in = home.getResources().openRawResource(R.raw.recipes)) {
            // The "\\A" delimiter makes Scanner return the whole stream as one token, so the full
            // JSON text is parsed at once; its "Recipes" array holds objects that each carry a
            // "title".
            JSONArray recipes = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("Recipes");
            for (int i = 0; i < recipes.length(); i++) {
                titles.add(recipes.getJSONObject(i).getString("title"));
            }
        }
        // Keeps only the shown texts that equal some recipe title, so tab labels and other
        // captions drop out before the count.
        shown.retainAll(titles);
        assertTrue("home tab shows recipe titles: " + shown, shown.size() >= 2);
    }
}
