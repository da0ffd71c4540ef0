/*
 * Robolectric tests of SendRecipeActivity, which sends a recipe as a text file and an image into a
 * Firebase storage root. Each test signs in a fresh user, fills the title, ingredient rows and
 * numbered steps the way a user would, picks a gallery file or takes a camera thumbnail, taps send
 * and idles. Results are read back from the NewRecipes folder, where files are named by folder,
 * title and the user's uid, and from the latest toast. Other tests cover the signed-out register
 * view, the validation toasts, a missing network and an unwritable files directory. tearDown signs
 * out and deletes the sent files and the temporary photo, so each test starts with none.
 */
package com.seltaria.mushroomrecipes;

import static com.seltaria.mushroomrecipes.Screens.byText;
import static com.seltaria.mushroomrecipes.Screens.takePhoto;
import static com.seltaria.mushroomrecipes.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SendRecipeTest {

    /**
     * The nanoTime suffix keeps the file names of each test instance apart from those of earlier
     * runs.
     */
    private final String title = "Chanterelle pie " + System.nanoTime();
    /**
     * The storage root comes from the firebase.storage.root system property; sent files land in
     * its NewRecipes folder.
     */
    private final File storage = new File(System.getProperty("firebase.storage.root"), "NewRecipes");
    /**
     * A relative path, so the photo is written in the working directory of the test run.
     */
    private final File photo = new File("photo-" + System.nanoTime() + ".jpg");

    @After
    public void tearDown() throws Exception {
        FirebaseAuth.getInstance().signOut();
        if (storage.exists()) {
            // Files.walk lists a folder before its contents; reverse order puts children first, so
            // each folder is already empty when it is deleted, and try-with-resources closes the
            // stream's directory handles.
            try (Stream<File> made = Files.walk(storage.toPath()).map(Path::toFile)) {
                made.sorted(Comparator.reverseOrder()).forEach(File::delete);
            }
        }
        photo.delete();
    }

    private String sent(String folder, FirebaseUser user, String type) {
        // For example, folder Image with type .jpg gives Image/<title>_<uid>.jpg, so two users
        // sending the same title get two files.
        return folder + "/" + title + "_" + user.getUid() + type;
    }

    private String sentText(FirebaseUser user) throws Exception {
        // The text file is decoded as UTF-8, the same charset used to compare it against the
        // expected recipe text.
        return new String(Files.readAllBytes(new File(storage, sent("Text", user, ".txt")).toPath()), StandardCharsets.UTF_8);
    }

    private static FirebaseUser signIn() {
        // Grants READ_EXTERNAL_STORAGE on the application, so the activity holds that permission
        // from the moment it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Each call creates a new account, which becomes the current user, so calling signIn twice
        // in one test switches users; the display name set next is the name that ends the sent
        // text.
        auth.createUserWithEmailAndPassword("send-" + System.nanoTime() + "@example.com", "secret1");
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Pavel").build());
        return auth.getCurrentUser();
    }

    /** As a user types: the field gets focus first, so the field left before keeps its text. */
    private static void type(View row, String text) {
        // The row's first child is taken to be its EditText.
        EditText field = (EditText) ((ViewGroup) row).getChildAt(0);
        field.requestFocus();
        field.setText(text);
    }

    private static View row(Activity activity, int layout, int index) {
        // Rows are counted in layout order, so index 1 points at a different row once an earlier
        // row has been deleted.
        return ((ViewGroup) activity.findViewById(layout)).getChildAt(index);
    }

    private static void send(Activity activity) {
        activity.findViewById(R.id.buttonOk).performClick();
        // Idling after the tap lets the sending work and its toast finish before the test reads
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickPhoto(Activity activity) throws Exception {
        // A few bytes are enough, because the tests only check that the uploaded image file is not
        // empty.
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        // Uri.fromFile is given the absolute path, since photo is relative to the working
        // directory.
        pick(activity, Uri.fromFile(photo.getAbsoluteFile()));
    }

    private static void pick(Activity activity, Uri picked) {
        // Taps the recipe image, chooses the gallery in the dialog that opens, checks that an
        // ACTION_PICK was started for a result, and answers it with picked as the data Uri.
        activity.findViewById(R.id.imageRecipe).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonGallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void signedInUserSendsRecipeWithPhoto() throws Exception {
        FirebaseUser user = signIn();
        SendRecipeActivity activity = Robolectric.buildActivity(SendRecipeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendView).getVisibility());
        // A signed-in user sees the send form, while the register view stays hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.registerView).getVisibility());
        View window = activity.getWindow().getDecorView();
        ((EditText) activity.findViewById(R.id.textTitle)).setText(title);
        type(row(activity, R.id.layoutIngredients, 0), "500 g chanterelles");
        byText(window, "Add ingredient").performClick();
        type(row(activity, R.id.layoutIngredients, 1), "1 onion");
        byText(window, "Add ingredient").performClick();
        type(row(activity, R.id.layoutIngredients, 2), "Pastry");
        // Three rows are filled and the middle one, 1 onion, is deleted, so the sent text lists
        // only the chanterelles and Pastry, in row order.
        row(activity, R.id.layoutIngredients, 1).findViewById(R.id.buttonDel).performClick();
        type(row(activity, R.id.layoutDirections, 0), "Fry the mushrooms");
        byText(window, "Add step").performClick();
        type(row(activity, R.id.layoutDirections, 1), "Bake for 30 minutes");
        pickPhoto(activity);
        send(activity);

        assertEquals("Recipe sent, thank you!", toast());
        assertTrue(new File(storage, sent("Image", user, ".jpg")).length() > 0);
        // Lines end in \r\n: the title, an Ingredients heading set off by blank lines, the
        // remaining rows, a Directions heading, steps numbered from 1, then the display name and
        // uid.
        assertEquals(title + "\r\nIngredients:\r\n\r\n500 g chanterelles\r\nPastry\r\n\r\nDirections:\r\n\r\n"
                + "1. Fry the mushrooms\r\n2. Bake for 30 minutes\r\n\r\nPavel\r\n" + user.getUid() + "\r\n", sentText(user));
    }

    @Test
    public void cameraPhotoIsSentAndSameTitleFromAnotherUserIsKeptApart() throws Exception {
        FirebaseUser first = signIn();
        SendRecipeActivity activity = Robolectric.buildActivity(SendRecipeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.textTitle)).setText(title);
        // The camera answers with a 60 by 40 thumbnail only, and an image file is still written
        // for the first user.
        takePhoto(activity, R.id.imageRecipe);
        send(activity);
        assertEquals("Recipe sent, thank you!", toast());
        assertTrue(new File(storage, sent("Image", first, ".jpg")).length() > 0);

        FirebaseUser second = signIn();
        // A new activity is built so the second send starts from an empty form, with the second
        // user signed in.
        activity = Robolectric.buildActivity(SendRecipeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.textTitle)).setText(title);
        pickPhoto(activity);
        send(activity);
        assertEquals("Recipe sent, thank you!", toast());
        // Both text files still exist and each ends with its own uid, so the second send under the
        // same title did not overwrite the first.
        assertTrue(sentText(first).endsWith(first.getUid() + "\r\n"));
        assertTrue(sentText(second).endsWith(second.getUid() + "\r\n"));
    }

    @Test
    public void unwritableTextFileEndsTheSendWithAnError() throws Exception {
        signIn();
        SendRecipeActivity activity = Robolectric.buildActivity(SendRecipeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.textTitle)).setText(title);
        pickPhoto(activity);
        // Makes the activity's files directory read-only; assertTrue confirms the change took
        // effect, and the finally restores it even if send throws.
        assertTrue(activity.getFilesDir().setWritable(false));
        try {
            send(activity);
        } finally {
            activity.getFilesDir().setWritable(true);
        }
        assertEquals("Something went wrong, please try again", toast());
        // After the error the loading panel is hidden again and back still closes the screen, so a
        // failed send leaves nothing stuck open.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingPanel).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedOutShowsRegisterViewThenRowsAndWrongInputs() throws Exception {
        SendRecipeActivity activity = Robolectric.buildActivity(SendRecipeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registerView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.sendView).getVisibility());
        activity.findViewById(R.id.textButton).performClick();
        // Signed out, the form is hidden and tapping textButton starts RegistrationActivity.
        assertEquals(RegistrationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Signing in while the activity is open shows the send form without rebuilding the
        // activity.
        signIn();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendView).getVisibility());

        byText(activity.getWindow().getDecorView(), "Add step").performClick();
        row(activity, R.id.layoutDirections, 1).findViewById(R.id.buttonDel).performClick();
        row(activity, R.id.layoutDirections, 0).findViewById(R.id.buttonDel).performClick();
        // Two rows get two deletes, yet one row remains: deleting the last directions row leaves
        // it in place.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.layoutDirections)).getChildCount());

        send(activity);
        // An empty title is rejected first, then a missing photo.
        assertEquals("Enter the recipe title", toast());
        ((EditText) activity.findViewById(R.id.textTitle)).setText(title);
        send(activity);
        assertEquals("Add a photo of the dish", toast());
        // A gallery whose provider answers with no row and no file path column
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // setCursor makes the content resolver answer a query for that Uri with this empty cursor.
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {});
        pick(activity, picked);
        send(activity);
        // A pick that resolves to no file leaves the photo unset, so the same toast comes back.
        assertEquals("Add a photo of the dish", toast());
        pickPhoto(activity);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the send stops at the network check, and no Text folder is
        // created in storage.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send(activity);
        assertEquals("No internet connection", toast());
        assertFalse(new File(storage, "Text").exists());
    }
}
