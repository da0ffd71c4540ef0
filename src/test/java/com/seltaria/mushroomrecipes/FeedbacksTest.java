/*
 * Seeds posts/user-posts/000007 with two reviews in a freshly reset database, opens
 * FeedbacksActivity, and reads every text under mainLayout to check the average, the count, the
 * reviews and the header. idle runs queued main-thread work and then measures and lays out
 * mainLayout at 1080 by 1920, so newly added views have a size and position. header is
 * mainLayout's first child, which holds the rating bar, the text field and the buttons.
 */
package com.seltaria.mushroomrecipes;

import static com.seltaria.mushroomrecipes.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeedbacksTest {

    private ActivityController<FeedbacksActivity> screen;
    private FeedbacksActivity activity;
    private ViewGroup main;

    @Before
    public void setUp() {
        FirebaseDatabase.reset();
        // Ratings of 5 and 4 give the average 4.5 and the count (2) checked after opening.
        FirebaseDatabase.getInstance().getReference().child("posts/user-posts/000007").setValue(Map.of(
                "uidA", Map.of("uid", "uidA", "author", "Anna", "body", "Very tasty", "starCount", 5, "photoUser", "null"),
                "uidB", Map.of("uid", "uidB", "author", "Boris", "body", "Too salty", "starCount", 4, "photoUser", "null")));
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        // Resetting again afterwards drops the seeded posts and any listeners this test left.
        FirebaseDatabase.reset();
    }

    /** As the recipe screen opens it: the padded recipe id and the title. */
    private void open() {
        Intent intent = new Intent().putExtra("numRecipe", "000007").putExtra("titleRecipe", "Mushroom soup");
        screen = Robolectric.buildActivity(FeedbacksActivity.class, intent).setup();
        activity = screen.get();
        main = activity.findViewById(R.id.mainLayout);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // A MeasureSpec of 0 is UNSPECIFIED, so children are measured at their own sizes before
        // the fixed 1080 by 1920 layout.
        main.measure(0, 0);
        main.layout(0, 0, 1080, 1920);
    }

    private static void signIn() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // A unique address for each sign-in, because open can be called again after a second
        // signIn.
        auth.createUserWithEmailAndPassword("feeds-" + System.nanoTime() + "@example.com", "secret1");
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Clara").build());
    }

    private View header() {
        return main.getChildAt(0);
    }

    /** The framework bar inside the rating view, which a touch sets. */
    private RatingBar stars() {
        return (RatingBar) ((ViewGroup) header().findViewById(R.id.ratingBar)).getChildAt(0);
    }

    private EditText text() {
        return header().findViewById(R.id.textBody);
    }

    private void send() {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send, 0);
        idle();
    }

    private void assertShown(String... texts) {
        List<String> shown = ViewTexts.of(main);
        // The list of shown texts is the failure message, so a miss shows what was on screen.
        assertTrue(shown.toString(), shown.containsAll(List.of(texts)));
    }

    @Test
    public void signedInUserReadsSendsAndChangesOwnReview() {
        signIn();
        open();
        assertShown("4.5", "(2)", "Anna", "Very tasty", "Boris", "Too salty");

        // Adding a 3 to 5 and 4 gives (5+4+3)/3 = 4.0 across 3 reviews.
        stars().setRating(3);
        text().setText("Good with rice");
        send();
        assertEquals("Your review was sent", toast());
        assertShown("Clara", "Good with rice", "4.0", "(3)", "Anna", "Boris");

        // The change button loads the user's own review back into the fields.
        header().findViewById(R.id.buttonChange).performClick();
        assertEquals("Good with rice", text().getText().toString());
        assertEquals(3f, stars().getRating(), 0f);
        stars().setRating(5);
        text().setText("Even better the next day");
        send();
        // The edited review replaces the old one: (5+4+5)/3 = 4.67, shown as 4.7, and the count
        // stays at (3).
        assertShown("Even better the next day", "4.7", "(3)", "Anna", "Boris");
    }

    @Test
    public void signedOutHeaderOpensRegistrationAndNoStarsIsRefused() {
        open();
        header().findViewById(R.id.buttonSign).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        signIn();
        // A second open builds a new screen that sees the new sign-in.
        open();
        text().setText("No stars given");
        send();
        // A review without stars is refused, and the average and count stay at 4.5 and (2).
        assertEquals("Please choose a star rating", toast());
        assertShown("4.5", "(2)");
    }

    @Test
    public void restartsKeepOnePostsListenerAndAStoppedScreenIgnoresSignIn() throws Exception {
        signIn();
        open();
        // Two full stop and restart cycles.
        screen.pause().stop().restart().resume().pause().stop().restart().resume();
        idle();
        // Expects RecipeScreenTest.listeners to give 1 for the posts node after the restarts.
        assertEquals(1, RecipeScreenTest.listeners("posts/user-posts/000007"));
        assertShown("4.5", "(2)", "Anna", "Boris");

        screen.pause().stop();
        // The header view is captured while the screen is stopped.
        View stopped = header();
        signIn();
        // Signing in while stopped must not rebuild the header.
        assertSame(stopped, header());
    }
}
