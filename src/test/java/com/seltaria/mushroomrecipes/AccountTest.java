/*
 * Drives the account screen through Robolectric. setUp creates a fresh user with a unique email
 * and a display name, then builds the activity. Each test edits fields or clicks menu items and
 * dialogs, idles the main looper, and then checks the toast, the user's profile, which password
 * still signs in, and whether the screen is finishing. An uploaded profile photo is expected as a
 * file under the directory named by the firebase.storage.root system property, at a path built
 * from the user's uid. The auth results are read straight after each call, so the tests rely on
 * those calls having completed by the time they return.
 */
package com.seltaria.mushroomrecipes;

import static com.seltaria.mushroomrecipes.Screens.takePhoto;
import static com.seltaria.mushroomrecipes.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.internal.FacebookInitProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * nanoTime gives every test its own address, so createUserWithEmailAndPassword never meets an
     * account left behind by an earlier test.
     */
    private final String email = "acc-" + System.nanoTime() + "@example.com";
    private FirebaseUser user;
    private AccountActivity activity;
    /**
     * The property must be set: if getProperty returns null, the File constructor throws a
     * NullPointerException.
     */
    private final File root = new File(System.getProperty("firebase.storage.root"));
    private File photo;

    /** On a phone the Facebook SDK's provider in the manifest initialises it when the app starts. */
    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // The new account is expected to be signed in at once, since getCurrentUser is read on the
        // next line.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "old-pass");
        user = FirebaseAuth.getInstance().getCurrentUser();
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Olga").build());
        // For a uid of u1 this is root/Users/u1/photo/u1.jpg.
        photo = new File(root, "Users/" + user.getUid() + "/photo/" + user.getUid() + ".jpg");
        // The activity is built only after the display name is set, so its name field starts as
        // "Olga".
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        // Walks from the photo up to root, deleting the file and then each folder. A delete fails
        // on a folder that still holds files, so only emptied folders go. The loop ends because
        // photo was built under root.
        for (File made = photo; !made.equals(root); made = made.getParentFile()) {
            made.delete();
        }
    }

    /**
     * Runs every task queued on the main thread, such as callbacks the activity posted while
     * handling a click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm(String name, String oldPassword, String newPassword) {
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.passwordOld)).setText(oldPassword);
        ((EditText) activity.findViewById(R.id.password)).setText(newPassword);
        // The OK button starts out invisible, so this checks that editing the fields revealed it
        // before the click.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonOk).getVisibility());
        activity.findViewById(R.id.buttonOk).performClick();
        idle();
    }

    /**
     * Clicks the menu item, then OK on the sheet that opens. It returns the dialog that opened
     * after that click, which for delete is the password prompt.
     */
    private Dialog menuSheet(int item) {
        shadowOf(activity).clickMenuItem(item);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void enterPassword(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.textPassword)).setText(password);
        dialog.findViewById(R.id.registerButton).performClick();
        idle();
    }

    /**
     * Signs out first, so the result depends on the password alone and not on an existing session.
     */
    private boolean signsIn(String password) {
        FirebaseAuth.getInstance().signOut();
        return FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).isSuccessful();
    }

    @Test
    public void showsAccountAndAppliesNewNameAndPassword() {
        assertEquals("Olga", ((EditText) activity.findViewById(R.id.name)).getText().toString());
        assertEquals(email, ((TextView) activity.findViewById(R.id.textEmail)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonOk).getVisibility());
        confirm("Olga K.", "old-pass", "new-pass");
        assertEquals("All changes saved", toast());
        assertEquals("Olga K.", user.getDisplayName());
        // After the change the old password must no longer work.
        assertFalse(signsIn("old-pass"));
        assertTrue(signsIn("new-pass"));
    }

    @Test
    public void wrongPasswordsAreRefused() {
        confirm("Olga", "not-it", "new-pass");
        // A wrong old password blocks the change.
        assertEquals("The password is invalid.", toast());
        // A wrong password in the delete prompt gets the same toast.
        enterPassword(menuSheet(R.id.action_delete), "not-it");
        assertEquals("The password is invalid.", toast());
        // The account survives the failed delete and stays signed in.
        assertEquals(user, FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(signsIn("old-pass"));
    }

    @Test
    public void galleryPhotoIsUploadedAndBecomesTheProfilePhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 600 by 400 JPEG, which the content resolver serves as the picked gallery image.
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/77");
        // The supplier builds a new stream on each call, so the image can be read more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));

        activity.findViewById(R.id.textChange).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonGallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns RESULT_OK with the image Uri as data to the pick request found above, as a
        // gallery app would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        activity.findViewById(R.id.buttonOk).performClick();
        idle();
        // A non-empty file at the expected path shows that the upload wrote the image.
        assertTrue(photo.length() > 0);
        assertEquals(Uri.fromFile(photo), user.getPhotoUrl());
        assertEquals("All changes saved", toast());
    }

    @Test
    public void cameraPhotoIsUploadedAndBecomesTheProfilePhoto() {
        // The same read permission is granted as in the gallery case before the camera flow runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        takePhoto(activity, R.id.imageRecipe);
        activity.findViewById(R.id.buttonOk).performClick();
        idle();
        assertTrue(photo.length() > 0);
        assertEquals(Uri.fromFile(photo), user.getPhotoUrl());
    }

    @Test
    public void signOutSignsOutEverywhereAndCloses() {
        // A saved Google account and a current Facebook token give sign-out two more sessions to
        // clear along with Firebase.
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(GoogleSignInAccount.createDefault(), GoogleSignInOptions.DEFAULT_SIGN_IN);
        AccessToken.setCurrentAccessToken(new AccessToken("fb", "1234567890123456", "4242", null, null, null, null, null, null, null));
        menuSheet(R.id.action_out);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(Storage.getInstance(activity).getSavedDefaultGoogleSignInAccount());
        assertEquals("You have signed out", toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deleteWithPasswordRemovesTheAccount() {
        // The correct password lets the delete go through, after which the old credentials no
        // longer sign in.
        enterPassword(menuSheet(R.id.action_delete), "old-pass");
        assertEquals("Account deleted", toast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(signsIn("old-pass"));
        assertTrue(activity.isFinishing());
    }
}
