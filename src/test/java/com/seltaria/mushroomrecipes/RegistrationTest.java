/*
 * Robolectric tests of RegistrationActivity's sign-in paths: e-mail and password on the screen
 * itself, the e-mail registration dialog, and the results handed back by the Google and Facebook
 * sign-in screens. setUp creates a Firebase account, signs out and builds the activity, so every
 * test starts signed out while an account exists. The helpers type into fields, tap a button and
 * then idle the main looper, so posted work such as toasts and finish() has run before a test
 * asserts. Outcomes are read from FirebaseAuth's current user, the latest toast and isFinishing();
 * tearDown signs out of both Firebase and Facebook.
 */
package com.seltaria.mushroomrecipes;

import static com.seltaria.mushroomrecipes.Screens.byText;
import static com.seltaria.mushroomrecipes.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The nanoTime suffix gives each test instance its own address, so the account made in setUp
     * does not reuse one made earlier in the same run.
     */
    private final String email = "reg-" + System.nanoTime() + "@example.com";
    private RegistrationActivity activity;

    /** On a phone the Facebook SDK's provider in the manifest initialises it when the app starts. */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // Creating the account signs it in, so the sign-out that follows is what lets the activity
        // start with no current user, which emptyFieldsAndWrongPasswordToast checks with
        // assertNull.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseAuth.getInstance().signOut();
        // setup() drives the activity through create, start and resume, so its views exist before
        // a test looks them up.
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Both sign-outs clear process-wide singletons, so a session made in one test cannot carry
        // into the next.
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so callbacks posted by the sign-in calls are
        // delivered before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the screen's own e-mail and password fields and taps the button with id
     * registerButton, then idles so the toast or finish has already happened.
     */
    private void signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.textEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.textPassword)).setText(password);
        activity.findViewById(R.id.registerButton).performClick();
        idle();
    }

    /**
     * The dialog's fields share ids with the activity's, so they must be found through
     * dialog.findViewById or the screen's own fields would be filled instead.
     */
    private static void register(Dialog dialog, String email, String password, String name) {
        ((EditText) dialog.findViewById(R.id.textEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.textPassword)).setText(password);
        ((EditText) dialog.findViewById(R.id.textUsername)).setText(name);
        dialog.findViewById(R.id.registerButton).performClick();
        idle();
    }

    private Dialog openRegisterDialog() {
        // The link is found by its visible text; the dialog that tap opens is then the latest one
        // ShadowDialog recorded.
        byText(activity.getWindow().getDecorView(), "No account yet? Register with e-mail").performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static FirebaseUser user() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    private Intent startedForResult() {
        // The intent returned is the one the activity started for a result; passing it back to
        // receiveResult makes the reply match the activity's own request.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void emailSignInClosesTheScreen() {
        activity.findViewById(R.id.buttonPrivacy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://apps.example/fb-privacy-policy.html", privacy.getDataString());
        // Opening the privacy page only starts a VIEW intent; the screen stays open until a
        // sign-in succeeds.
        assertFalse(activity.isFinishing());

        signIn(email, "secret1");
        assertEquals(email, user().getEmail());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyFieldsAndWrongPasswordToast() {
        // toast() reads only the latest toast, so each attempt is checked right after it is made.
        signIn("", "secret1");
        assertEquals("Enter your e-mail", toast());
        signIn(email, "");
        assertEquals("Enter your password", toast());
        signIn(email, "wrong");
        assertEquals("The password is invalid.", toast());

        // The dialog rejects, in order, a missing e-mail, password and name; each attempt leaves
        // only one field empty, so each toast names that field.
        Dialog dialog = openRegisterDialog();
        register(dialog, "", "pw1234", "Nina");
        assertEquals("Enter your e-mail", toast());
        register(dialog, "new-" + email, "", "Nina");
        assertEquals("Enter your password", toast());
        register(dialog, "new-" + email, "pw1234", "");
        assertEquals("Enter your name", toast());
        // None of the six attempts signed anyone in, so there is no current user and the screen
        // stays open.
        assertNull(user());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registrationDialogCreatesNamedAccount() {
        Dialog dialog = openRegisterDialog();
        register(dialog, "new-" + email, "pw1234", "Nina");
        assertEquals("new-" + email, user().getEmail());
        assertEquals("Nina", user().getDisplayName());
        // A successful registration closes the dialog and finishes the screen, and the name typed
        // in the dialog becomes the display name.
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void googleSignInResultSignsIn() throws Exception {
        activity.findViewById(R.id.buttonGoogle).performClick();
        Intent started = startedForResult();
        // The account as Google's sign-in screen hands it back, in the form the library reads it.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g1\",\"tokenId\":\"google-" + System.nanoTime()
                + "\",\"email\":\"gina@example.com\",\"photoUrl\":\"https://example.com/gina.jpg\","
                + "\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"o1\",\"grantedScopes\":[\"email\"]}");
        // The account goes back under the extra key googleSignInAccount with RESULT_OK, as the
        // reply to the intent the activity started.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        idle();
        // The first provider entry names Google, and the photo URL carried in the account ends up
        // on the Firebase user.
        assertEquals("google.com", user().getProviderData().get(0).getProviderId());
        assertEquals("https://example.com/gina.jpg", String.valueOf(user().getPhotoUrl()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookLoginResultSignsIn() throws Exception {
        activity.findViewById(R.id.buttonFacebookCustom).performClick();
        Intent started = startedForResult();
        // What FacebookActivity hands back: a token result for the request it was started with.
        Object request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("fb-" + System.nanoTime(), "1234567890123456", "4242", List.of("email", "public_profile"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is not public, so it is found and opened by reflection; it is invoked
        // with a null target, as a static method.
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        idle();
        assertEquals("facebook.com", user().getProviderData().get(0).getProviderId());
        // The expected photo URL is built from the token's user id, 4242, passed third to the
        // AccessToken constructor.
        assertEquals("https://graph.facebook.com/4242/picture?type=large", String.valueOf(user().getPhotoUrl()));
        assertTrue(activity.isFinishing());
    }
}
