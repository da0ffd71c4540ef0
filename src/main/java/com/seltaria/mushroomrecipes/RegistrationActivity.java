/*
 * Signs a user in to Firebase through Google, Facebook or an email account, and leaves the screen
 * once a user exists. onCreate wires the Google client, the Facebook login button and the click
 * handlers. Each provider's result becomes a Firebase credential or email call, and its completion
 * handler either updates the user's photo or display name or toasts the error. onActivityResult
 * sends the Google request code to firebaseAuthWithGoogle and every other result to the Facebook
 * callback manager. All callbacks are static methods that take the activity explicitly.
 */
package com.seltaria.mushroomrecipes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;

import com.google.android.gms.tasks.Task;

/**
 * Sign-in screen offering Google, Facebook and email/password. Whenever the auth state listener
 * sees firebaseAuth.getCurrentUser() non-null, it closes the screen through onBackPressed.
 */
public final class RegistrationActivity extends AppCompatActivity {
   /**
    * This code is how onActivityResult tells the Google sign-in result apart from all other
    * results, which go to the Facebook callback manager.
    */
   private int signInRequestCode = 1;
   /**
    * Assigned by onClickRegEmail and read by the dialog handlers, which can only run after the
    * dialog has been created and shown.
    */
   private Dialog emailDialog;
   private CallbackManager callbackManager;
   private LoginButton facebookButton;
   private RelativeLayout facebookCustomButton;
   private FirebaseAuth auth;
   private FirebaseAuth.AuthStateListener authStateListener;
   private GoogleSignInClient googleSignInClient;
   /**
    * Reassigned in onCreate as well; showToast inflates and shows its view with this context.
    */
   private Context context = this;
   /**
    * Set in the Facebook onSuccess callback before firebaseAuthWithFacebook runs, then read by
    * onFacebookAuthComplete as the new profile photo.
    */
   private Uri pictureUri;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_registration);
      context = this;

      setupToolbar();

      auth = FirebaseAuth.getInstance();

      GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
      // The ID token is required because firebaseAuthWithGoogle builds the Firebase credential
      // from account.getIdToken(); without this request the account carries no token.
      optionsBuilder.requestIdToken(this.getString(R.string.default_web_client_id));
      optionsBuilder.requestEmail();
      GoogleSignInOptions options = optionsBuilder.build();
      this.googleSignInClient = GoogleSignIn.getClient(this, options);
      // Created here but attached only in onStart and removed in onStop, so state changes are seen
      // only while the screen is started.
      authStateListener = (firebaseAuth) -> {
         RegistrationActivity.onAuthStateChanged(RegistrationActivity.this, firebaseAuth);
      };

      ((RelativeLayout) findViewById(R.id.buttonGoogle)).setOnClickListener(view -> {
         RegistrationActivity.onGoogleButtonClick(RegistrationActivity.this, view);
      });

      facebookCustomButton = findViewById(R.id.buttonFacebookCustom);

      callbackManager = CallbackManager.Factory.create();
      facebookButton = findViewById(R.id.buttonFacebook);
      // The requested read permissions are set before any login starts, so they apply to every
      // login this button begins.
      facebookButton.setPermissions("email", "public_profile");
      facebookButton.registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
         @Override
         public void onSuccess(LoginResult loginResult) {
            // Builds a large profile-picture URI from the Facebook user id; this URI is stored
            // before the Firebase sign-in completes.
            pictureUri = Uri.parse("https://graph.facebook.com/" + loginResult.getAccessToken().getUserId() + "/picture?type=large");
            firebaseAuthWithFacebook(loginResult.getAccessToken());
         }

         // A cancelled Facebook login leaves the screen as it is and shows no message.
         @Override
         public void onCancel() {
         }

         // A Facebook error is also ignored: nothing is logged or toasted.
         @Override
         public void onError(FacebookException error) {
         }
      });

      ((Button)this.findViewById(R.id.registerButton)).setOnClickListener((view) -> {
         RegistrationActivity.onRegisterButtonClick(RegistrationActivity.this, view);
      });

      ((TextView)this.findViewById(R.id.buttonPrivacy)).setOnClickListener((view) -> {
         RegistrationActivity.onPrivacyClick(RegistrationActivity.this, view);
      });
   }

   private void setupToolbar() {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      toolbar.setNavigationIcon(R.drawable.ic_close_grey_24dp);
      toolbar.setTitle("");
      setSupportActionBar(toolbar);

      toolbar.setNavigationOnClickListener((view) -> {
         RegistrationActivity.onCloseClick(RegistrationActivity.this, view);
      });
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // getResult throws ApiException when Google sign-in failed or was cancelled; in that case
      // the failure is only logged and Firebase is never called.
      if (requestCode == signInRequestCode) {
         Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

         try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            firebaseAuthWithGoogle(account);
         } catch (ApiException e) {
            Log.w("", "Google sign in failed", e);
         }

      } else {
         // Results of the Facebook login flow
         callbackManager.onActivityResult(requestCode, resultCode, data);
      }
   }

   @Override
   public void onStart() {
      super.onStart();
      // Firebase calls the listener once when it is added, so a user who is already signed in
      // leaves the screen as soon as it starts.
      auth.addAuthStateListener(authStateListener);
   }

   @Override
   public void onStop() {
      if (authStateListener != null) {
         auth.removeAuthStateListener(authStateListener);
      }

      super.onStop();
   }

   private void startGoogleSignIn() {
      Intent signInIntent = googleSignInClient.getSignInIntent();
      startActivityForResult(signInIntent, signInRequestCode);
   }

   /**
    * Forwards taps on the custom view to the SDK LoginButton, so the login flow and the callback
    * registered in onCreate both run.
    */
   public final void onClickFacebook(View v) {
      if (v == facebookCustomButton) {
         facebookButton.performClick();
      }
   }

   /**
    * Builds a new dialog on each call and replaces the field, so the handlers always act on the
    * dialog that was shown last.
    */
   public final void onClickRegEmail(View v) {
      emailDialog = new Dialog(this);
      // Window features must be requested before setContentView.
      emailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      Window window = emailDialog.getWindow();
      window.setBackgroundDrawableResource(R.drawable.transparent);

      window.requestFeature(Window.FEATURE_NO_TITLE);

      emailDialog.setContentView(R.layout.dialog_register_email);
      emailDialog.setCancelable(true);

      Button registerButton = emailDialog.findViewById(R.id.registerButton);
      Button cancelButton = emailDialog.findViewById(R.id.buttonCancel);
      cancelButton.setOnClickListener((view) -> {
         RegistrationActivity.onEmailDialogCancel(RegistrationActivity.this, view);
      });

      registerButton.setOnClickListener((view) -> {
         RegistrationActivity.onEmailRegisterClick(RegistrationActivity.this, view);
      });

      // Hides the soft keyboard of the focused activity view before the dialog appears.
      View currentFocus = this.getCurrentFocus();
      if (currentFocus != null) {
         Object systemService = this.getSystemService(Context.INPUT_METHOD_SERVICE);
         InputMethodManager inputManager = null;
         if (systemService instanceof InputMethodManager) {
            inputManager = (InputMethodManager) systemService;
         }

         if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
         }
      }

      emailDialog.show();
   }

   /**
    * The activity-scoped listener is removed when the activity stops, so a result that arrives
    * later is dropped without any toast.
    */
   private void signInWithEmail(String email, String password) {
      auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this,
         (task) -> {
            RegistrationActivity.onEmailSignInComplete(RegistrationActivity.this, task);
         }
      );
   }

   /**
    * The username is captured by the lambda, because it can only be applied as a display name
    * after the account exists.
    */
   private void createAccountWithEmail(String email, String password, String username) {
      auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this,
         (task) -> {
            RegistrationActivity.onEmailAccountCreated(username, RegistrationActivity.this, task);
         }
      );
   }

   private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
      // Builds the credential from acct.getIdToken(), with null as the second argument.
      AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

      // Scoped to the activity like the email calls; the completion handler also gets acct so it
      // can read the photo URL.
      auth.signInWithCredential(credential).addOnCompleteListener(this,
         (task) -> {
            RegistrationActivity.onGoogleAuthComplete(RegistrationActivity.this, acct, task);
         }
      );
   }

   private void firebaseAuthWithFacebook(AccessToken token) {
      AuthCredential credential =
         FacebookAuthProvider.getCredential(token.getToken());

      auth.signInWithCredential(credential).addOnCompleteListener(this,
         (task) -> {
            RegistrationActivity.onFacebookAuthComplete(RegistrationActivity.this, task);
         }
      );
   }

   /**
    * If task.isSuccessful() is false, the localized message of task.getException() is toasted. Otherwise the display
    * name is set and the dialog is dismissed.
    */
   private static final void onEmailAccountCreated(final String username, final RegistrationActivity activity, Task task) {
      Log.d("tag", "createUserWithEmail:onComplete:" + task.isSuccessful());
      if (!task.isSuccessful()) {
         activity.showToast(task.getException().getLocalizedMessage().toString());
      } else {
         final UserProfileChangeRequest.Builder profileBuilder = new UserProfileChangeRequest.Builder();
         profileBuilder.setDisplayName(username);
         UserProfileChangeRequest profileUpdates = profileBuilder.build();
         // After a successful createUserWithEmailAndPassword, the current user is the newly
         // created account.
         FirebaseUser user = activity.auth.getCurrentUser();
         Task updateTask = user.updateProfile(profileUpdates);
         updateTask.addOnCompleteListener((Task profileTask) -> {
            RegistrationActivity.onProfileUpdateComplete(profileTask);
         });
         // The dialog is dismissed at once, without waiting for the profile update; the update
         // result is only logged.
         activity.emailDialog.dismiss();
      }
   }

   private static final void onEmailDialogCancel(final RegistrationActivity activity, View view) {
      activity.emailDialog.dismiss();

      // Runs after the dismiss call, so it hides the keyboard for whichever activity view still
      // has focus.
      View currentFocus = activity.getCurrentFocus();
      if (currentFocus != null) {
         Object systemService = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
         InputMethodManager inputManager = null;
         if (systemService instanceof InputMethodManager) {
            inputManager = (InputMethodManager) systemService;
         }

         if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
         }
      }

   }

   /**
    * Checks email, then password, then username, and toasts only the first empty one. The email is
    * checked and passed trimmed; password and username are checked and passed as typed.
    */
   private static final void onEmailRegisterClick(final RegistrationActivity activity, View view) {
      EditText emailText = (EditText)activity.emailDialog.findViewById(R.id.textEmail);
      EditText passwordText = (EditText)activity.emailDialog.findViewById(R.id.textPassword);
      EditText usernameText = (EditText)activity.emailDialog.findViewById(R.id.textUsername);
      int messageId;
      if (emailText.getText().toString().trim().length() > 0) {
         // EditText.length() counts the raw characters, so a password or username made only of
         // spaces still passes this check.
         if (passwordText.length() > 0) {
            if (usernameText.length() > 0) {
               String email = emailText.getText().toString().trim();
               activity.createAccountWithEmail(email, passwordText.getText().toString(), usernameText.getText().toString());
               return;
            }
            messageId = R.string.textNoUsername;
         } else {
            messageId = R.string.textNoPassword;
         }
      } else {
         messageId = R.string.textNoEmail;
      }

      activity.showToast((String) activity.getText(messageId));
   }

   private static final void onEmailSignInComplete(final RegistrationActivity activity, Task task) {
      Log.d("", "signInWithEmail:onComplete:" + task.isSuccessful());
      if (!task.isSuccessful()) {
         activity.showToast(task.getException().getLocalizedMessage().toString());
      }

   }

   /**
    * Only logs a success; a failed display-name update is silent.
    */
   private static final void onProfileUpdateComplete(Task task) {
      if (task.isSuccessful()) {
         Log.d("", "User profile updated.");
      }

   }

   private static final void onGoogleButtonClick(final RegistrationActivity activity, View view) {
      activity.startGoogleSignIn();
   }

   /**
    * When task.isSuccessful() is true, sets the photo URI from account.getPhotoUrl(). Both the user and the update task
    * are null-checked before use.
    */
   private static final void onGoogleAuthComplete(final RegistrationActivity activity, final GoogleSignInAccount account, Task task) {
      if (task.isSuccessful()) {
         FirebaseUser user = activity.auth.getCurrentUser();
         final UserProfileChangeRequest.Builder profileBuilder = new UserProfileChangeRequest.Builder();
         profileBuilder.setPhotoUri(account.getPhotoUrl());
         UserProfileChangeRequest profileUpdates = profileBuilder.build();
         if (user != null) {
            Task updateTask = user.updateProfile(profileUpdates);
            if (updateTask != null) {
               updateTask.addOnCompleteListener((Task profileTask) -> {
                  RegistrationActivity.onSignInTaskComplete(profileTask);
               });
            }
         }
      } else {
         activity.showToast(task.getException().getLocalizedMessage().toString());
      }

   }

   /**
    * Signs in an existing account from the fields on the main layout. It checks email, then
    * password, and toasts the first empty one, trimming only the email.
    */
   private static final void onRegisterButtonClick(final RegistrationActivity activity, View view) {
      EditText emailText = (EditText)activity.findViewById(R.id.textEmail);
      EditText passwordText = (EditText)activity.findViewById(R.id.textPassword);
      int messageId;
      if (emailText.getText().toString().trim().length() > 0) {
         if (passwordText.length() > 0) {
            String email = emailText.getText().toString().trim();
            activity.signInWithEmail(email, passwordText.getText().toString());
            return;
         }
         messageId = R.string.textNoPassword;
      } else {
         messageId = R.string.textNoEmail;
      }

      activity.showToast((String) activity.getText(messageId));
   }

   /**
    * Ignores the result of the Google photo update.
    */
   private static final void onSignInTaskComplete(Task task) {
   }

   private static final void onFacebookAuthComplete(final RegistrationActivity activity, Task task) {
      if (!task.isSuccessful()) {
         activity.showToast(task.getException().getLocalizedMessage().toString());
      } else {
         // Reads the photo URI stored by the Facebook onSuccess callback, because this handler
         // receives only the task.
         FirebaseUser user = activity.auth.getCurrentUser();
         final UserProfileChangeRequest.Builder profileBuilder = new UserProfileChangeRequest.Builder();
         profileBuilder.setPhotoUri(activity.pictureUri);
         UserProfileChangeRequest profileUpdates = profileBuilder.build();
         if (user != null) {
            Task updateTask = user.updateProfile(profileUpdates);
            if (updateTask != null) {
               updateTask.addOnCompleteListener((Task profileTask) -> {
                  RegistrationActivity.onProfileSaved(profileTask);
               });
            }
         }
      }

   }

   /**
    * Ignores the result of the Facebook photo update.
    */
   private static final void onProfileSaved(Task task) {
   }

   /**
    * Runs on every auth change while the listener is attached: sign-ins from any provider, and
    * once when the listener is added.
    */
   private static final void onAuthStateChanged(RegistrationActivity activity, FirebaseAuth firebaseAuth) {
      // Leave the screen as soon as a user is signed in
      if (firebaseAuth.getCurrentUser() != null) {
         activity.onBackPressed();
      }

   }

   /**
    * Shows a short toast with the custom toast_layout view instead of the platform's default look.
    */
   private final void showToast(String message) {
      Toast toast = new Toast(context);
      LayoutInflater inflater = LayoutInflater.from(context);
      View toastView = inflater.inflate(R.layout.toast_layout, null);
      ((TextView) toastView.findViewById(R.id.textToast)).setText(message);
      toast.setView(toastView);
      toast.setDuration(Toast.LENGTH_SHORT);
      toast.show();
   }

   /**
    * Opens the privacy policy page in whatever app handles ACTION_VIEW for this URI.
    */
   private static final void onPrivacyClick(RegistrationActivity activity, View v) {
      activity.startActivity((new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/fb-privacy-policy.html"))));
   }

   /**
    * The close icon in the toolbar acts the same as the back button.
    */
   private static final void onCloseClick(RegistrationActivity activity, View v) {
      activity.onBackPressed();
   }
}
