/*
 * Runs the account settings screen for the signed-in Firebase user, who can change the display
 * name, password and profile photo, sign out, or delete the account. Typing in the name or
 * password field, or picking a photo from the camera or gallery, sets hasPendingChanges and shows
 * okButton and shadow. okButton calls uploadProfilePhoto. With a new image, it decodes a
 * downsampled bitmap, corrects EXIF rotation and uploads a JPEG to Firebase Storage. It then sets
 * the download URL as the profile photo and applies the name and password changes. googleClient is
 * built in onCreate and connected only between onStart and onStop, and the sign-out paths depend
 * on it.
 */
package com.seltaria.mushroomrecipes

import android.Manifest.permission
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AccountActivity : AppCompatActivity() {

    /**
     * Set to true by both text watchers and by both picker results; uploadProfilePhoto does
     * nothing while it is false. updateDisplayName, updatePassword and a successful photo profile
     * update clear it.
     */
    private var hasPendingChanges = false
    /**
     * Set in onCreate when a provider is facebook.com; it makes account deletion reauthenticate
     * with the current Facebook access token.
     */
    private var facebookLogin = false
    /**
     * True when any provider is google.com or facebook.com. It hides the password fields, turns
     * updatePassword into a no-op, and lets deletion skip the password dialog.
     */
    private var socialLogin = false
    /**
     * Set by either picker result; in uploadProfilePhoto it chooses the upload path over the
     * name-and-password-only path.
     */
    private var hasNewImage = false
    /**
     * Holds the gallery URI, the camera result URI, or the file URI of the saved camera JPEG;
     * loadBitmap and getImageRotation both read it.
     */
    private var imageUri: Uri? = null
    /**
     * Kept as a field so the nested async callbacks in updatePassword use the same value both for
     * the update and for the follow-up reauthentication.
     */
    private var newPassword = ""
    private lateinit var nameField: EditText
    private lateinit var toolbar: Toolbar
    private lateinit var googleClient: GoogleApiClient
    /**
     * Starts as this and is reassigned in onCreate; showToast, the image picker and the delete
     * dialog's icon all use it.
     */
    private var context: Context = this
    private lateinit var loadingPanel: RelativeLayout
    /**
     * Assigned in onCreate with a non-null assertion, so the activity throws at startup unless
     * someone is signed in.
     */
    lateinit var currentUser: FirebaseUser
    private lateinit var passwordField: EditText
    private lateinit var oldPasswordField: EditText
    /**
     * Shown together with okButton whenever there are pending changes, and hidden again when
     * saving starts.
     */
    internal lateinit var shadow : View
    lateinit var okButton: Button
    private lateinit var profileImage: CircleImageView
    /**
     * Kept so the camera and gallery click handlers can cancel the dialog after launching their
     * intents.
     */
    private var imageDialog: AlertDialog? = null

    /**
     * Signs out of Firebase, the Facebook LoginManager and Google Sign-In in turn; the Google
     * callback is empty, so that result is not checked. The sign-out confirmation and every
     * successful deletion call it.
     */
    private fun signOutEverywhere() {
        FirebaseAuth.getInstance().signOut()
        LoginManager.getInstance().logOut()
        Auth.GoogleSignInApi.signOut(googleClient).setResultCallback {  }
    }

    /**
     * Shows a cancelable bottom sheet built from dialog_sign_out; its confirm button signs out
     * everywhere, shows a toast, dismisses the sheet and leaves the screen.
     */
    private fun showSignOutDialog() {

        val outDialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        outDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        outDialog.setContentView(R.layout.dialog_sign_out)
        outDialog.setCancelable(true)

        val signOutTitle: TextView = outDialog.findViewById<View>(R.id.textTitle) as TextView
        val okButton: RelativeLayout = outDialog.findViewById<View>(R.id.buttonOk) as RelativeLayout

        signOutTitle.setText(R.string.textSignOutDialog)

        okButton.setOnClickListener {

            signOutEverywhere()

            showToast(getText(R.string.signedOut) as String)

            outDialog.dismiss()

            onBackPressed()
        }

        outDialog.show()

    }

    /**
     * An empty name is skipped and leaves hasPendingChanges unchanged. Otherwise the flag is
     * cleared before the async update finishes, and a failure only shows the exception message.
     */
    private fun updateDisplayName() {

        val nameInput = nameField.text.toString()

        if (nameInput.length > 0) {

            hasPendingChanges = false

            val profileUpdates = UserProfileChangeRequest.Builder()
                    .setDisplayName(nameInput)
                    .build()

            currentUser.updateProfile(profileUpdates).addOnCompleteListener {task ->
                if (!task.isSuccessful) {
                    showToast(task.exception!!.localizedMessage)
                }
            }
        }
    }

    /**
     * Only runs for non-social accounts. It reauthenticates with the old password, then sets the
     * new one, then reauthenticates again with the new password; each failed step shows its error
     * and stops the chain. If the new password field is empty, no request is made, but
     * hasPendingChanges has already been cleared.
     */
    private fun updatePassword() {

        if (!socialLogin) {

            newPassword = ""

            hasPendingChanges = false

            newPassword = passwordField.text.toString()

            val oldPassword = oldPasswordField.text.toString()

            if (newPassword.length > 0) {

                // The account email is asserted non-null, which email/password accounts are
                // expected to have.
                val credential = EmailAuthProvider.getCredential(currentUser.email!!, oldPassword)

                currentUser.reauthenticate(credential).addOnCompleteListener {task ->

                    if (task.isSuccessful) {
                        currentUser.updatePassword(newPassword).addOnCompleteListener {task ->
                            if (task.isSuccessful) {

                                // Reauthenticating with the new password keeps the session's
                                // credential matching the changed password; a failure here only
                                // shows a toast.
                                val credential = EmailAuthProvider.getCredential(currentUser.email!!, newPassword)
                                currentUser.reauthenticate(credential).addOnCompleteListener {task ->

                                    if (!task.isSuccessful) {
                                        showToast(task.exception!!.localizedMessage)
                                    }
                                }
                            } else {
                                showToast(task.exception!!.localizedMessage)
                            }
                        }
                    } else {
                        showToast(task.exception!!.localizedMessage)
                    }
                }
            }
        }
    }

    /**
     * Rounds the scale down to a power of two and never returns less than 1. For example, 15.0
     * floors to 15 and highestOneBit gives 8, while 0.5 floors to 0, highestOneBit gives 0, and
     * the method returns 1.
     */
    private fun calculateSampleSize(scaleFactor: Double): Int {
        val numIntParts = Math.floor(scaleFactor).toInt()
        val bitFloor = Integer.highestOneBit(numIntParts)
        return if (bitFloor == 0) 1 else bitFloor
    }

    /**
     * Inflates toast_layout, puts the text into textToast and shows it as a short custom toast.
     */
    private fun showToast(text: String) {
        val toast = Toast(context)
        val view: View? = LayoutInflater.from(context).inflate(R.layout.toast_layout, null)
        val textTV = view!!.findViewById(R.id.textToast) as TextView
        textTV.text = text
        toast.view = view
        toast.duration = Toast.LENGTH_SHORT
        toast.show()
    }

    private fun getImageRotation(uri: Uri?): Int {
        // Passes the file that ImageFileUtils.getFileFromUri resolves to
        // ImageFileUtils.getExifRotation; uploadProfilePhoto only rotates when the result is
        // greater than 0.
        return ImageFileUtils.getExifRotation(ImageFileUtils.getFileFromUri(this, this.contentResolver, uri))
    }

    /**
     * Builds a cancelable dialog from dialog_imagesend with camera and gallery buttons. Each
     * button starts its intent and then cancels the dialog.
     */
    private fun showImagePickerDialog() {

        val builder = AlertDialog.Builder(context)
        val inflater = layoutInflater
        val view: View = inflater.inflate(R.layout.dialog_imagesend, null)

        val cameraButton : TextView = view.findViewById<View>(R.id.buttonCamera) as TextView
        val galleryButton : TextView = view.findViewById<View>(R.id.buttonGallery) as TextView

        builder.setView(view)
        builder.setCancelable(true)
        // Configure buttons

        cameraButton.setOnClickListener{
            launchCamera()
            // imageDialog is assigned at create time before show, so it is non-null by the time a
            // button can be clicked.
            imageDialog!!.cancel()
        }

        galleryButton.setOnClickListener{
            launchGallery()
            imageDialog!!.cancel()
        }

        imageDialog = builder.create()

        // The window is given a transparent background and no title before show.
        imageDialog!!.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        imageDialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        imageDialog!!.show()
    }

    /**
     * Reuses the sign-out sheet, relabelled for deletion. On confirm there are three cases. Email
     * accounts enter their password in a second dialog, reauthenticate and then delete. Facebook
     * accounts reauthenticate with the current access token and then delete. Other social accounts
     * delete directly.
     */
    private fun showDeleteAccountDialog() {

        val delDialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        delDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        delDialog.setContentView(R.layout.dialog_sign_out)
        delDialog.setCancelable(true)

        val signOutTitle: TextView = delDialog.findViewById<View>(R.id.textTitle) as TextView
        val okButton: RelativeLayout = delDialog.findViewById<View>(R.id.buttonOk) as RelativeLayout
        val delTitle = delDialog.findViewById<TextView>(R.id.textButton)
        val delIcon = delDialog.findViewById<ImageView>(R.id.icon)

        delTitle!!.setText(R.string.deleteAccount)
        delIcon!!.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_delete_grey))
        signOutTitle.setText(R.string.textWantDel)

        okButton.setOnClickListener {

            if (!socialLogin) {

                // The sheet is closed before the password dialog opens, so on this path only the
                // password dialog is dismissed afterwards.
                delDialog.dismiss()

                val dialog = Dialog(this)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
                dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_enter_password)
                dialog.setCancelable(true)

                val registerButton = dialog.findViewById<Button>(R.id.registerButton) as Button
                val cancelButton = dialog.findViewById<Button>(R.id.buttonCancel) as Button

                cancelButton.setOnClickListener {
                    dialog.dismiss()
                }

                registerButton.setOnClickListener {

                    // The password is read when the button is clicked, so the credential uses what
                    // is typed at that moment.
                    val passwordField: EditText = dialog.findViewById<View>(R.id.textPassword) as EditText
                    val credential = EmailAuthProvider.getCredential(currentUser.email!!, passwordField.text.toString())

                    currentUser.reauthenticate(credential).addOnCompleteListener {task ->

                        if (task.isSuccessful) {

                            currentUser.delete().addOnCompleteListener {task ->

                                if (task.isSuccessful) {
                                    showToast(getText(R.string.accountDeleted) as String)

                                    dialog.dismiss()
                                    // After a successful delete, the account is signed out of
                                    // every provider and the screen is closed.
                                    signOutEverywhere()
                                    onBackPressed()
                                } else {
                                    showToast(task.exception!!.localizedMessage)

                                    dialog.dismiss()
                                }
                            }
                        } else {
                            // A failed reauthentication leaves the password dialog open, so the
                            // user can try again.
                            showToast(task.exception!!.localizedMessage)
                        }
                    }
                }
                dialog.show()

            } else {

                if (facebookLogin) {

                // Asserts that a current Facebook access token exists; its token string becomes
                // the Firebase credential.
                val token = AccessToken.getCurrentAccessToken()!!.token
                    val credential = FacebookAuthProvider.getCredential(token)

                    currentUser.reauthenticate(credential).addOnCompleteListener {task ->

                        if (task.isSuccessful) {

                            currentUser.delete().addOnCompleteListener {task ->

                                if (task.isSuccessful) {
                                    showToast(getText(R.string.accountDeleted) as String)

                                    delDialog.dismiss()
                                    signOutEverywhere()
                                    onBackPressed()
                                } else {
                                    showToast(task.exception!!.localizedMessage)

                                    delDialog.dismiss()
                                }
                            }
                        } else {
                            showToast(task.exception!!.localizedMessage)
                        }
                    }

                } else {

                // This branch covers social logins that are not Facebook, for example Google;
                // delete is called with no reauthentication step.
                currentUser.delete().addOnCompleteListener {task ->

                    if (task.isSuccessful) {
                        showToast(getText(R.string.accountDeleted) as String)

                        delDialog.dismiss()
                        signOutEverywhere()
                        onBackPressed()
                    } else {
                        showToast(task.exception!!.localizedMessage)

                        delDialog.dismiss()
                    }
                }
             }
            }
        }

        delDialog.show()
    }

    private fun launchCamera() {
        // No output URI is given, so the camera app returns the result in the intent, which
        // onActivityResult reads under the "data" extra. Request code 0 marks the camera.
        val intent = Intent("android.media.action.IMAGE_CAPTURE")
        startActivityForResult(intent, 0)
    }

    private fun launchGallery() {

        val intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        // Request code 1 marks the gallery in onActivityResult.
        startActivityForResult(intent, 1)
    }

    @Throws(IOException::class)
    fun loadBitmap(imageUri: Uri?): Bitmap? {
        var bm: Bitmap? = null
        val boundsStream = this.contentResolver.openInputStream(imageUri!!)
        val boundsOptions = BitmapFactory.Options()
        boundsOptions.inJustDecodeBounds = true
        boundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
        BitmapFactory.decodeStream(boundsStream, null, boundsOptions)
        boundsStream!!.close()
        val maxSize = 256
        val origWidth = boundsOptions.outWidth
        val origHeight = boundsOptions.outHeight
        // The bounds stay at -1 when the stream cannot be decoded as an image, and null is
        // returned.
        if (origWidth == -1 || origHeight == -1) return null
        val resizeDimen = if (origWidth > origHeight) {
            // landscape
            origWidth
        } else {
            // portrait or square
            origHeight
        }
        var scaleFactor = 1.0
        if (resizeDimen > maxSize) {
            // The division is on integers before conversion, so 400/256 gives 1.0 and 511/256 also
            // gives 1.0.
            scaleFactor = (resizeDimen / maxSize).toDouble()
        }
        val options = BitmapFactory.Options()
        options.inSampleSize = calculateSampleSize(scaleFactor)
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        // A fresh stream is opened because the bounds pass has already consumed the first one.
        val pixelStream = this.contentResolver.openInputStream(imageUri)
        bm = BitmapFactory.decodeStream(pixelStream, null, options)
        pixelStream!!.close()
        return bm
    }

    /**
     * Handles request 1 (gallery) and request 0 (camera) only when the result is RESULT_OK; other
     * results are ignored. Both paths mark a new image and pending changes, show the save controls
     * and preview the image in profileImage.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        //GALLERY

        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {

            hasNewImage = true

            // The picked image's content URI comes from the result intent's data.
            imageUri = data!!.getData()

            hasPendingChanges = true
            okButton.setVisibility(View.VISIBLE)
            shadow.setVisibility(View.VISIBLE)

         val requestOptions = RequestOptions().centerCrop()
             .fitCenter()
             .skipMemoryCache(true)
             .diskCacheStrategy(DiskCacheStrategy.ALL)

         Glide.with(this)
             .load(imageUri)
             .apply(requestOptions)
             .into(profileImage)
            }

        //CAMERA

        if ((requestCode == 0) && (resultCode == Activity.RESULT_OK)) {
            try {

                hasNewImage = true

                hasPendingChanges = true
                okButton.setVisibility(View.VISIBLE)
                shadow.setVisibility(View.VISIBLE)

                // This may be null because no output URI was requested; the saved file's URI is
                // used as a fallback below.
                imageUri = data!!.getData()

                val extras = data.extras
                // The camera returns a bitmap under the "data" extra, which is used both for the
                // preview and for the saved file.
                val imageBitmap = extras!!["data"] as Bitmap

                val bytes = ByteArrayOutputStream()
                // Compresses at JPEG quality 50 and writes to a folder named after app_name under
                // external storage. The file is named IMG_ followed by a yyyyMMdd_HHmmss
                // timestamp.
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes)
                val timeStamp = SimpleDateFormat(
                    "yyyyMMdd_HHmmss",
                    Locale.getDefault()
                ).format(Date())
                val f = File(
                    Environment.getExternalStorageDirectory()
                        .toString() + "/" + getString(R.string.app_name), "IMG_" + timeStamp + ".jpg"
                )

                // Write errors are only printed; imageUri is still pointed at this file below.
                try {
                    f.parentFile!!.mkdirs()
                    f.createNewFile()
                    val fo = FileOutputStream(f)
                    fo.write(bytes.toByteArray())
                    fo.close()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                // Without an output URI the camera returns no data URI; the saved JPEG is uploaded.
                if (imageUri == null) imageUri = Uri.fromFile(f)

                // The preview loads the in-memory bitmap and skips disk caching.
                val requestOptions = RequestOptions().centerCrop()
                    .fitCenter()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)

                Glide.with(this)
                    .load(imageBitmap)
                    .apply(requestOptions)
                    .into(profileImage)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The name is filled in before its TextWatcher is attached, so pre-filling it does not mark
     * pending changes. okButton and shadow are looked up before the watchers that use them.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        context = this

        toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.setTitleTextColor(Color.BLACK)
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar.setTitle(R.string.account)

        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        setSupportActionBar(toolbar)

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        loadingPanel = findViewById(R.id.loadingPanel) as RelativeLayout
        loadingPanel.visibility = View.INVISIBLE

        okButton = findViewById<Button>(R.id.buttonOk)
        okButton.setOnClickListener {

                    try {
                        uploadProfilePhoto()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
        }

        shadow = findViewById<View>(R.id.viewShadow) as View

        currentUser = FirebaseAuth.getInstance().currentUser!!

        // Requests an ID token for default_web_client_id plus email. These options configure the
        // Google client used by signOutEverywhere.
        val signInBuilder = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        signInBuilder.requestIdToken(
                getString(R.string.default_web_client_id))
                .requestEmail()
        googleClient = GoogleApiClient.Builder(this).addApi(Auth.GOOGLE_SIGN_IN_API, signInBuilder.build()).build()

        nameField = findViewById<EditText>(R.id.name)
        nameField.setText(currentUser.displayName)

        nameField.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                hasPendingChanges = true

                if (okButton.visibility == View.INVISIBLE) {
                    okButton.setVisibility(View.VISIBLE)
                    shadow.setVisibility(View.VISIBLE)
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        passwordField = findViewById(R.id.password)
        oldPasswordField = findViewById(R.id.passwordOld)

        passwordField.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                hasPendingChanges = true

                if (okButton.visibility == View.INVISIBLE) {
                    okButton.setVisibility(View.VISIBLE)
                    shadow.setVisibility(View.VISIBLE)
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        val textPassword = findViewById<TextView>(R.id.textPassword)
        val textPasswordOld = findViewById<TextView>(R.id.textOldPassword)

        // Any google.com or facebook.com provider hides both password fields and their labels and
        // sets socialLogin; facebook.com also sets facebookLogin.
        for (provider in currentUser.providerData) {

                println(provider.providerId)

                if (provider.providerId == "google.com" || provider.providerId == "facebook.com") {

                    passwordField.visibility = View.GONE
                    textPassword.visibility = View.GONE
                    oldPasswordField.visibility = View.GONE
                    textPasswordOld.visibility = View.GONE

                    socialLogin = true

                    if (provider.providerId == "facebook.com") {
                        facebookLogin = true
                    }
                }
        }

        val email = findViewById<TextView>(R.id.textEmail)
        email.text = currentUser.email

        val changePhoto = findViewById<TextView>(R.id.textChange)

        profileImage = findViewById<View>(R.id.imageRecipe) as CircleImageView

        val photoUri = (currentUser.photoUrl).toString()

        // If loading the stored photo URL fails, the empty_avatar drawable is shown. Memory and
        // disk caching are turned off for the preview.
        val requestOptions = RequestOptions().error(R.drawable.empty_avatar)
            .fitCenter()
            .centerCrop()
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)

        Glide.with(this)
            .load(photoUri)
            .apply(requestOptions)
            .into(profileImage)

        // On API 23 and above, if storage read permission is missing, it is requested with code 1
        // and the picker is not opened. onRequestPermissionsResult reopens the picker only for
        // code 2.
        changePhoto.setOnClickListener {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE")
                    requestPermissions(arrayOf(permission.READ_EXTERNAL_STORAGE),1)
                    return@setOnClickListener
                }
            }

            showImagePickerDialog()
        }

        // Same check as the change-photo label, but it requests with code 2, so granting the
        // permission opens the picker straight away.
        profileImage.setOnClickListener {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE")
                    requestPermissions(arrayOf(permission.READ_EXTERNAL_STORAGE),2)
                    return@setOnClickListener
                }
            }

            showImagePickerDialog()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_account, menu)
        return true
    }

    /**
     * action_out opens the sign-out sheet and action_delete opens the delete sheet; the return
     * value always comes from super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_out) {

            showSignOutDialog()
        }

        if (item.itemId == R.id.action_delete) {

            showDeleteAccountDialog()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {

        // Hides the soft keyboard from whichever view has focus before the activity pauses.
        val view = currentFocus
        if (view != null) {
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(
                view.windowToken, 0)
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only code 2 with a granted first result opens the picker; other codes and denials do
        // nothing.
        if (requestCode == 2) {

            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                showImagePickerDialog()
        }
    }

    public override fun onStart() {
        super.onStart()
        // googleClient is connected while the activity is started and disconnected in onStop.
        googleClient.connect()
    }

    public override fun onStop() {
        super.onStop()
        googleClient.disconnect()
    }

    /**
     * Does nothing without pending changes. With a new image whose bitmap loads, it uploads the
     * photo and applies the name and password changes only after the download URL is obtained. If
     * the bitmap is null, nothing is uploaded or updated. Without a new image, it applies the name
     * and password changes straight away.
     */
    fun uploadProfilePhoto() {

        if (hasPendingChanges) {

            if (hasNewImage) {

                val storage = FirebaseStorage.getInstance()
                val storageRef = storage.reference
                val uid = currentUser.uid
                // The path is Users/<uid>/photo/<uid>.jpg, so each upload replaces the same
                // object.
                val photoRef = storageRef.child("Users/" + uid + "/photo/" + currentUser.uid + ".jpg")

                var bitmap : Bitmap? = null

                try {
                    bitmap = loadBitmap(imageUri)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                if (bitmap != null) {

                    val rotation = getImageRotation(imageUri)

                    // Only positive rotations are applied. For example, 90 rotates the bitmap a
                    // quarter turn with filtering, and createBitmap sizes the output to the
                    // rotated bounds.
                    if (rotation > 0) {
                        val matrix = Matrix()
                        matrix.setRotate(rotation.toFloat())
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    }

                    val byteArrayOutputStream = ByteArrayOutputStream()
                    // The bitmap is encoded as a JPEG at quality 20 before upload.
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream)
                    val data = byteArrayOutputStream.toByteArray()
                    val uploadTask = photoRef.putBytes(data)

                    // The save controls are hidden and the loading panel is shown; the completion
                    // listener hides the panel again whether the upload succeeds or fails.
                    shadow.visibility = View.INVISIBLE
                    okButton.visibility = View.INVISIBLE
                    loadingPanel.visibility = View.VISIBLE

                    uploadTask.continueWithTask(
                        Continuation<UploadTask.TaskSnapshot, Task<Uri>> { task ->
                            if (!task.isSuccessful) {
                                // Rethrowing makes the chained task fail, so the listener below
                                // shows the upload error and downloadUrl is never requested.
                                throw task.exception!!
                            }
                            // Continue with the task to get the download URL
                            return@Continuation photoRef.downloadUrl
                        }).addOnCompleteListener(
                        OnCompleteListener<Uri> { task ->
                            if (task.isSuccessful) {
                                val downloadUri = task.result

                                val profileUpdates = UserProfileChangeRequest.Builder()
                                    .setPhotoUri(downloadUri)
                                    .build()

                                downloadUri.let {
                                    currentUser.updateProfile(profileUpdates).addOnCompleteListener { task ->
                                        if (task.isSuccessful) {
                                            hasPendingChanges = false
                                        } else {
                                            showToast(task.exception!!.localizedMessage)
                                        }
                                    }
                                }

                                // The name and password updates start alongside the photo profile
                                // update, and the success toast is shown without waiting for any
                                // of these tasks.
                                updateDisplayName()
                                updatePassword()

                                showToast(getText(R.string.allChangesAccepted) as String)

                            } else {
                                showToast(task.exception!!.localizedMessage)
                            }
                            loadingPanel.visibility = View.INVISIBLE
                        })
                }

            } else {

                // With no new image, the controls are hidden, the name and password updates start,
                // and the success toast is shown before their results arrive.
                shadow.visibility = View.INVISIBLE
                okButton.visibility = View.INVISIBLE

                updateDisplayName()
                updatePassword()

                showToast(getText(R.string.allChangesAccepted) as String)
            }
        }
    }
}
