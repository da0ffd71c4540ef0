/*
 * Checks how the splash uses the update file stored under the directory named by the
 * firebase.storage.root property. With a network, it copies the file to a local read-only file and
 * starts Home after about 3 s, and Home appends the copy's recipes to the bundled ones. Without a
 * network, or when the stored copy is not newer than the local one, nothing is fetched. The tests
 * share the stored file, the local copy and the static HomeActivity.recipes, so cleanUp clears all
 * three after each test.
 */
package com.seltaria.mushroomrecipes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start fetches the update file from Storage; its recipes follow the bundled ones. */
@RunWith(RobolectricTestRunner.class)
public class StartUpdateTest {

    /**
     * Two recipes whose titles are expected, in this order, right after the bundled recipes in
     * Home's list.
     */
    private static final String UPDATE = "{\"Recipes\":[{\"title\":\"Update Soup\",\"category\":0,\"number\":500024},"
            + "{\"title\":\"Update Pie\",\"category\":3,\"number\":500025}]}";

    private final File stored = new File(System.getProperty("firebase.storage.root"), "Update/update.json");
    /**
     * The place the tests expect the app's local copy, relative to the working directory.
     */
    private final File local = new File("data/data/com.seltaria.mushroomrecipes/update.json");

    @After
    public void cleanUp() {
        stored.delete();
        stored.getParentFile().delete();
        // The start clears the copy's write permission, so cleanUp restores it before deleting.
        local.setWritable(true);
        local.delete();
        // The list is static and outlives each test, so it is emptied to keep one test's recipes
        // out of the next.
        HomeActivity.recipes = new ArrayList<>();
    }

    private void store(String text) throws Exception {
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String localText() throws Exception {
        return new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the splash, lets it run for the given time and returns the activity it started, or null. */
    private Intent start(Duration wait) {
        // Each call builds a fresh splash, so the returned intent belongs to this start only; it
        // is null if nothing was started in the given time.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(wait);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Run while no update file is present. */
    private int bundledCount() {
        // The baseline for the later size checks; it is taken before store() writes anything.
        return new RecipeLoader(RuntimeEnvironment.getApplication()).loadRecipes().size();
    }

    @Test
    public void startFetchesTheUpdateFileReadOnlyAndHomeListsItsRecipesAfterTheBundledOnes() throws Exception {
        int bundled = bundledCount();
        store(UPDATE);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Right after setup, while the fetch is still running, the splash shows the downloadUpdate
        // text.
        assertTrue(ViewTexts.of(splash.getWindow().getDecorView()).contains(splash.getString(R.string.downloadUpdate)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // No start at 2.9 s but one by 3.1 s: Home opens between those times, even though a
        // download took place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        assertEquals(UPDATE, localText());
        // The copy matches the stored text byte for byte and has lost its owner-write bit.
        assertFalse(Files.getPosixFilePermissions(local.toPath()).contains(PosixFilePermission.OWNER_WRITE));

        Robolectric.buildActivity(HomeActivity.class, next).setup();
        // If, say, 20 recipes are bundled, Home lists 22, with the update's at indexes 20 and 21.
        assertEquals(bundled + 2, HomeActivity.recipes.size());
        assertEquals("Update Soup", HomeActivity.recipes.get(bundled).getTitle());
        assertEquals("Update Pie", HomeActivity.recipes.get(bundled + 1).getTitle());
    }

    @Test
    public void failedFetchDeletesThePartialFileAndAnUpdateThatIsNotJsonLeavesTheBundledRecipes() throws Exception {
        int bundled = bundledCount();
        // nothing stored: the fetch fails, the file made for it is deleted, and Home still opens after 3 s
        Intent next = start(Duration.ofSeconds(3));
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(local.exists());

        // A second start, now with a file that is not JSON: it is still copied as is, but Home
        // keeps only the bundled count.
        store("these are not recipes");
        next = start(Duration.ofSeconds(3));
        assertEquals("these are not recipes", localText());
        Robolectric.buildActivity(HomeActivity.class, next).setup();
        assertEquals(bundled, HomeActivity.recipes.size());
    }

    @Test
    public void withoutNetworkHomeOpensAfterThreeSecondsAndNothingIsFetched() throws Exception {
        store(UPDATE);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported, the splash skips the fetch and only waits its 3 s.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // No local copy exists, even though an update file is stored, so nothing was fetched.
        assertFalse(local.exists());
    }

    @Test
    public void laterStartFetchesAgainOnlyWhenTheStoredCopyIsNewer() throws Exception {
        store("first");
        start(Duration.ofSeconds(3));
        store("newer");
        // Makes the stored file one minute newer than the local copy, so the second start fetches
        // it again.
        stored.setLastModified(local.lastModified() + 60_000);
        start(Duration.ofSeconds(3));
        assertEquals("newer", localText());

        // The read-only mark keeps the copy (build/bin/java runs the tests without root's override, as on a phone).
        assertFalse(local.canWrite());
        store("older");
        // Now the stored file is a minute older than the copy, so the start must leave "newer" in
        // place.
        stored.setLastModified(local.lastModified() - 60_000);
        Intent next = start(Duration.ofSeconds(3));
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("newer", localText());
    }
}
