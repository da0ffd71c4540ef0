/*
 * Lets a signed-in user compose a mushroom recipe (title, photo, ingredient rows and numbered
 * direction rows) and upload it to Firebase Storage as a JPEG plus a plain-text file. An
 * auth-state listener, added in onStart and removed in onStop, switches the screen between the
 * send controls and a registration prompt. Ingredient and direction rows are inflated on demand,
 * and each row copies its text into a fixed slot of a list when its field loses focus. sendRecipe
 * reads those lists through buildRecipeText, uploads the image first and the text only after that
 * succeeds, and sets isSending so back navigation is ignored until an upload callback clears it.
 * The photo comes from the camera (request code 0) or the gallery (request code 1) through
 * onActivityResult, which sets hasPhoto and imageUri for sendRecipe to use.
 */
package com.seltaria.mushroomrecipes

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.joooonho.SelectableRoundedImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class SendRecipeActivity : AppCompatActivity() {

    /**
     * Text overlay drawn over the empty photo area, hidden once a photo is chosen.
     */
    private lateinit var layoutWithText: RelativeLayout
    lateinit var titleEditText: EditText
        private set
    private lateinit var recipeImage: SelectableRoundedImageView
    private lateinit var ingredientsLayout: LinearLayout
    /**
     * Delete button of the first ingredient row only, captured when the list is empty, hidden
     * while that row is alone and shown again when a second row is added.
     */
    private lateinit var ingredientDelButton: ImageButton
    private lateinit var directionsLayout: LinearLayout
    private lateinit var directionDelButton: ImageButton
    private lateinit var toolbar: Toolbar
    private lateinit var loadingPanel: RelativeLayout
    private lateinit var dialog: AlertDialog
    /**
     * Next slot index for a new ingredient row; since every add also appends one list entry and
     * rows are never removed from the list, it always equals ingredients.size.
     */
    private var ingredientCount: Int = 0
    private var directionCount: Int = 0
    /**
     * Set only by onActivityResult; sendRecipe refuses to upload without it.
     */
    private var hasPhoto: Boolean = false
    private var imageUri: Uri? = null
    var context: Context = this
        private set
    /**
     * Holds one entry per row ever added, in creation order; deleted rows are blanked, not
     * removed, so the indices captured by row listeners stay valid.
     */
    val ingredients = ArrayList<String>()
    private val directions = ArrayList<String>()
    /**
     * True from the start of the image upload until a failure or the final text-upload success,
     * while onBackPressed does nothing.
     */
    private var isSending = false
    private lateinit var firebaseAuth: FirebaseAuth
    private var authListener: FirebaseAuth.AuthStateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the soft keyboard closed on entry even though setupViews gives the title field
        // focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_send_recipe)
        context = this
        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar.setTitle(R.string.write_your_recipe)
        toolbar.setTitleTextColor(Color.BLACK)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        // The toolbar arrow goes through onBackPressed, so it is also blocked during an upload.
        toolbar.setNavigationOnClickListener { onBackButtonClicked(this, it) }
        firebaseAuth = FirebaseAuth.getInstance()
        val buttonOk = findViewById<View>(R.id.buttonOk)
        buttonOk.setOnClickListener { onSendButtonClicked(this, it) }
        // Send controls start hidden and the registration view shown; the auth listener reveals
        // the controls only once a user is present.
        buttonOk.visibility = View.INVISIBLE
        val sendView = findViewById<View>(R.id.sendView)
        sendView.visibility = View.INVISIBLE
        val registerView = findViewById<RelativeLayout>(R.id.registerView)
        registerView.visibility = View.VISIBLE
        val bottomShadow = findViewById<View>(R.id.bottomShadow)
        bottomShadow.visibility = View.INVISIBLE
        setupViews()
        // The listener is only created here; it is attached in onStart and detached in onStop.
        authListener = FirebaseAuth.AuthStateListener { onAuthStateChanged(buttonOk, sendView, bottomShadow, registerView, this, it) }
    }

    /**
     * With a current user the send controls are shown and the storage permission is asked for,
     * without one the registration view is shown and its button wired, so this runs again on every
     * auth change.
     */
    private fun onAuthStateChanged(okButton: View, sendView: View, bottomShadow: View, registerView: RelativeLayout, activity: SendRecipeActivity, firebaseAuth: FirebaseAuth) {
        val user = firebaseAuth.currentUser
        if (user != null) {
            okButton.visibility = View.VISIBLE
            sendView.visibility = View.VISIBLE
            bottomShadow.visibility = View.VISIBLE
            registerView.visibility = View.INVISIBLE
            activity.requestStoragePermission()
        } else {
            okButton.visibility = View.INVISIBLE
            sendView.visibility = View.INVISIBLE
            bottomShadow.visibility = View.INVISIBLE
            registerView.visibility = View.VISIBLE
            activity.setupRegisterButton()
        }
    }

    private fun onBackButtonClicked(activity: SendRecipeActivity, view: View) {
        activity.onBackPressed()
    }

    private fun onSendButtonClicked(activity: SendRecipeActivity, view: View) {
        activity.sendRecipe()
    }

    /**
     * Clears both lists before adding the first rows so each list starts at size one, matching the
     * row counters.
     */
    private fun setupViews() {
        loadingPanel = findViewById(R.id.loadingPanel)
        loadingPanel.visibility = View.INVISIBLE
        ingredients.clear()
        directions.clear()
        layoutWithText = findViewById(R.id.layoutWithText)
        recipeImage = findViewById(R.id.imageRecipe)
        val metrics = resources.displayMetrics
        // The photo area becomes a square one third of the screen height, e.g. a 1920 px tall
        // screen gives 640 x 640 px.
        val dimen = metrics.heightPixels / 3
        val params = recipeImage.layoutParams
        params.height = dimen
        params.width = dimen
        recipeImage.layoutParams = params

        val paramsText = layoutWithText.layoutParams
        paramsText.height = dimen
        paramsText.width = dimen
        layoutWithText.layoutParams = paramsText
        recipeImage.setOnClickListener {
            showImageDialog(this, it)
        }

        ingredientsLayout = findViewById(R.id.layoutIngredients)
        directionsLayout = findViewById(R.id.layoutDirections)

        // Each list gets its first blank entry at index 0 here, which is also the row whose delete
        // button is captured.
        addIngredientField()
        addDirectionField()

        titleEditText = findViewById(R.id.textTitle)
        titleEditText.requestFocus()
    }

    private fun setupRegisterButton(){
        findViewById<TextView>(R.id.textButton).setOnClickListener { openRegistration(this, it) }
    }

    private fun openRegistration(activity: SendRecipeActivity, view: View){
        activity.startActivity(Intent(activity, RegistrationActivity::class.java))
    }

    /**
     * Builds the CRLF-separated text: title, ingredients heading, a blank line, each non-empty
     * ingredient, then the directions heading and the non-empty directions numbered consecutively,
     * then the sender's display name and uid.
     */
    private fun buildRecipeText(): String {
        var textToSend: String = titleEditText.text.toString() + "\r\n" + getText(R.string.textIngr) + "\r\n\r\n"
        for (i in ingredients.indices) {
            if (ingredients[i].isEmpty().not()) {
                textToSend += ingredients[i] + "\r\n"
            }
        }

        textToSend += "\r\n" + getText(R.string.textDirect) + "\r\n\r\n"

        // Numbering counts only kept directions, e.g. ["Chop", "", "Fry"] becomes "1. Chop" and
        // "2. Fry".
        var counterDirections = 1
        for (i in directions.indices) {
            if (directions[i].isEmpty().not()) {
                textToSend += counterDirections.toString() + ". " + directions[i] + "\r\n"
                counterDirections++
            }
        }

        val user = FirebaseAuth.getInstance().currentUser
        // Requires a signed-in user; sendRecipe is only reachable through the send button, which
        // is visible only when one exists.
        textToSend += "\r\n" + user!!.displayName + "\r\n" + user.uid + "\r\n"

        return textToSend
    }

    /**
     * Only the path with a title, a connection, a photo and an opened image stream uploads; every
     * other path ends in one toast chosen by the first check that failed.
     */
    private fun sendRecipe() {
        var resultText: String
        // Moving focus to the title takes it away from the row being edited, whose focus listener
        // then stores its text in the list before buildRecipeText reads it.
        titleEditText.requestFocus()
        titleEditText.clearFocus()
        titleEditText.requestFocus()
        if (titleEditText.length() > 0) {
            val sendString = buildRecipeText()
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            // Counts as connected only when there is an active network and it reports being
            // connected.
            val isConnected = activeNetwork != null && activeNetwork.isConnected

            if (isConnected) {
                val storage = FirebaseStorage.getInstance()
                // The storage bucket root is taken from a string resource as a URL.
                val storageRef = storage.getReferenceFromUrl(getText(R.string.database_name).toString())
                val directoryRef = storageRef.child("NewRecipes/Image")
                // The title and the sender's uid name both the image and the text, so recipes with
                // the same title from two users keep their own storage paths.
                val fileName = titleEditText.text.toString() + "_" + firebaseAuth.currentUser!!.uid
                val imageRef = directoryRef.child(fileName + ".jpg")

                var stream: FileInputStream? = null
                if (hasPhoto) {
                    // From API 23 the image is opened only if READ_EXTERNAL_STORAGE has been
                    // granted at runtime; older versions open it directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            try {
                                stream = FileInputStream(File(getPathFromUri(imageUri!!)))
                            } catch (e1: IOException) {
                                e1.printStackTrace()
                            }
                        }
                    } else {
                        try {
                            stream = FileInputStream(File(getPathFromUri(imageUri!!)))
                        } catch (e1: IOException) {
                            e1.printStackTrace()
                        }
                    }
                    if (stream != null) {
                        // Panel and isSending are set before the upload starts so the user cannot
                        // leave while either callback is pending.
                        loadingPanel.visibility = View.VISIBLE
                        isSending = true
                        // The image is uploaded first; the recipe text follows once it succeeds
                        val uploadTask = imageRef.putStream(stream)
                        // On image failure the stream is closed and the screen unlocked; no text
                        // is uploaded.
                        uploadTask.addOnFailureListener { e ->
                            stream?.close()
                            showToast(getText(R.string.textShareError) as String)
                            loadingPanel.visibility = View.INVISIBLE
                            isSending = false
                        }
                        // The text is written to a private app file named like the image but
                        // ending in .txt, then reopened as a stream for upload.
                        uploadTask.addOnSuccessListener { _ ->
                            stream?.close()
                            val textName = fileName + ".txt"
                            val textRef = storage.getReferenceFromUrl(getText(R.string.database_name).toString())
                                .child("NewRecipes/Text").child(textName)
                            try {
                                // MODE_PRIVATE replaces any earlier file with the same name, so
                                // resending the same title overwrites the local copy.
                                val outputStreamWriter = OutputStreamWriter(openFileOutput(textName, Context.MODE_PRIVATE))
                                outputStreamWriter.write(sendString)
                                outputStreamWriter.close()
                            } catch (e: Throwable) {
                                // A write failure only shows a toast; the following open then
                                // decides whether to continue.
                                showToast("Exception: $e")
                            }

                            var streamText: FileInputStream? = null
                            try {
                                streamText = openFileInput(textName)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // If the file could not be opened, the flow stops here with an error
                            // and unlocks the screen, leaving the image already uploaded.
                            if (streamText == null) {
                                showToast(getText(R.string.textShareError) as String)
                                loadingPanel.visibility = View.INVISIBLE
                                isSending = false
                                return@addOnSuccessListener
                            }

                            // The text goes to NewRecipes/Text under the same base name as the
                            // image under NewRecipes/Image.
                            val uploadTaskText = textRef.putStream(streamText)
                            uploadTaskText.addOnFailureListener { e ->
                                streamText.close()
                                showToast(getText(R.string.textShareError) as String)
                                loadingPanel.visibility = View.INVISIBLE
                                isSending = false
                            }
                            uploadTaskText.addOnSuccessListener { _ ->
                                streamText.close()
                                showToast(getText(R.string.textSendSuccesfull) as String)
                                loadingPanel.visibility = View.INVISIBLE
                                isSending = false
                                // The local text file is deleted only after its upload succeeds.
                                this.deleteFile(textName)

                            }
                        }
                        // Returns without a toast because the upload callbacks report the outcome.
                        return
                    }
                }
                // Reached when there is no photo, the permission is missing or the image stream
                // could not be opened.
                resultText = getText(R.string.noPhoto) as String
            } else {
                resultText = getText(R.string.noInternetConnection) as String
            }

        } else {
            resultText = getText(R.string.noEnterTitleRecipe) as String
        }
        showToast(resultText)
    }

    /**
     * Turns the picked or captured URI into a filesystem path for FileInputStream, reading the
     * MediaStore DATA column of the first row.
     */
    private fun getPathFromUri(uri: Uri): String? {
        // When the query returns no cursor, no row or no DATA column, the URI's own path is used
        // instead.
        val cursor = contentResolver.query(uri, null, null, null, null) ?: return uri.path
        // getColumnIndex returns -1 when the column is absent, which the next line treats as
        // missing.
        val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
        val path = if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else uri.path
        cursor.close()
        return path
    }

    /**
     * Request code 0 is matched by the camera branch of onActivityResult.
     */
    private fun startCameraIntent() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, 0)
    }

    /**
     * Request code 1 is matched by the gallery branch of onActivityResult.
     */
    private fun startGalleryIntent() {
        val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(i, 1)
    }

    private fun inflateIngredientView(): View {
        // Inflated without a parent; the row is attached by addView in the add methods.
        return layoutInflater.inflate(R.layout.item_ing_for_send, null)
    }

    private fun inflateDirectionView(): View {
        return layoutInflater.inflate(R.layout.item_dir_for_send, null)
    }

    /**
     * Public with a single View parameter, the shape a layout's android:onClick attribute calls.
     */
    fun onClickAddIng(view: View) {
        addIngredientField()
    }

    fun onClickAddDir(view: View) {
        addDirectionField()
    }

    /**
     * Captures the current counter as the row's list slot, so its focus and delete listeners keep
     * writing to that same slot however many rows are later deleted.
     */
    private fun addIngredientField() {
        val rowView = inflateIngredientView()
        val index = ingredientCount
        if (ingredients.isEmpty()) {
            ingredientDelButton = rowView.findViewById(R.id.buttonDel)
            ingredientDelButton.visibility = View.INVISIBLE
        } else {
            ingredientDelButton.visibility = View.VISIBLE
        }
        // Appended before the listeners can fire, so the captured index is always in range.
        ingredients.add("")
        rowView.findViewById<ImageButton>(R.id.buttonDel).setOnClickListener {
            onIngredientDeleteClicked(this, rowView, index, it)
        }
        val editText = rowView.findViewById<EditText>(R.id.editTextIng)
        editText.requestFocus()
        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            onIngredientFocusChanged(this, index, v, hasFocus)
        }
        ingredientsLayout.addView(rowView)
        ingredientCount += 1
    }

    /**
     * Text is stored only when focus leaves the field, so a field still focused holds text the
     * list does not have yet.
     */
    private fun onIngredientFocusChanged(activity: SendRecipeActivity, index: Int, v: View, hasFocus: Boolean) {
        if (hasFocus.not()) {
            val et = v.findViewById<EditText>(R.id.editTextIng)
            activity.ingredients[index] = et.text.toString()
        }
    }

    /**
     * Deletes a row while more than one remains, blanking its slot so buildRecipeText skips it;
     * with one row left it hides the saved first-row button.
     */
    private fun onIngredientDeleteClicked(activity: SendRecipeActivity, rowView: View, index: Int, v: View) {
        if (activity.ingredientsLayout.childCount > 1) {
            activity.ingredientsLayout.removeView(rowView)
            activity.ingredients[index] = ""
        } else {
            ingredientDelButton.visibility = View.INVISIBLE
        }
    }

    /**
     * Same slot scheme as addIngredientField, applied to the directions list and its own counter.
     */
    private fun addDirectionField() {
        val rowView = inflateDirectionView()
        val index = directionCount

        if (directions.isEmpty()) {
            directionDelButton = rowView.findViewById(R.id.buttonDel)
            directionDelButton.visibility = View.INVISIBLE
        } else {
            directionDelButton.visibility = View.VISIBLE
        }
        directions.add("")
        rowView.findViewById<ImageButton>(R.id.buttonDel).setOnClickListener {
            onDirectionDeleteClicked(this, rowView, index, it)
        }
        val editText = rowView.findViewById<EditText>(R.id.editTextDir)
        editText.requestFocus()
        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            onDirectionFocusChanged(this, index, v, hasFocus)
        }
        directionsLayout.addView(rowView)
        directionCount += 1
    }

    private fun onDirectionFocusChanged(activity: SendRecipeActivity, index: Int, v: View, hasFocus: Boolean) {
        if (hasFocus.not()) {
            val editText = v.findViewById<EditText>(R.id.editTextDir)
            activity.directions[index] = editText.text.toString()
        }
    }

    /**
     * Mirrors onIngredientDeleteClicked for directions, keeping the last remaining row on screen.
     */
    private fun onDirectionDeleteClicked(activity: SendRecipeActivity, rowView: View, index: Int, v: View) {
        if (activity.directionsLayout.childCount > 1) {
            activity.directionsLayout.removeView(rowView)
            directions[index] = ""
        } else {
            activity.directionDelButton.visibility = View.INVISIBLE
        }
    }

    /**
     * No items are inflated, so the toolbar menu stays empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * The dialog is kept in a field so the option handlers can cancel it after starting their
     * intent.
     */
    private fun showImageDialog(activity: SendRecipeActivity, view: View) {
        val builder = AlertDialog.Builder(context)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_imagesend, null)
        val cameraText: TextView = dialogLayout.findViewById(R.id.buttonCamera)
        val galleryText: TextView = dialogLayout.findViewById(R.id.buttonGallery)
        builder.setView(dialogLayout)
        builder.setCancelable(true)
        cameraText.setOnClickListener {
            onCameraOptionClicked(activity, it)
        }
        galleryText.setOnClickListener {
            onGalleryOptionClicked(activity, it)
        }
        dialog = builder.create()
        dialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        // Window features must be requested before content is set, so this comes before show.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
    }

    private fun onCameraOptionClicked(activity: SendRecipeActivity, b: View) {
        activity.startCameraIntent()
        activity.dialog.cancel()
    }

    private fun onGalleryOptionClicked(activity: SendRecipeActivity, b: View) {
        activity.startGalleryIntent()
        activity.dialog.cancel()
    }

    /**
     * Both branches set hasPhoto and imageUri and hide the text overlay; the gallery branch shows
     * the picked URI, the camera branch the returned bitmap.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == 1 && resultCode == RESULT_OK) {
            hasPhoto = true
            imageUri = data!!.data
            layoutWithText.visibility = View.INVISIBLE
            val pickedImage = imageUri
            // The picked image is center-cropped and loaded with memory and disk caching disabled.
            val myOptions = RequestOptions().centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
            val glideRequest = Glide.with(this).load(pickedImage).apply(myOptions)
            glideRequest.into(recipeImage)
        }
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                hasPhoto = true
                imageUri = data!!.data
                val extras = data.extras
                // The camera returns a bitmap under the "data" extra, which is what gets saved and
                // displayed.
                val imageBitmap = extras!!.get("data") as Bitmap
                val bytes = ByteArrayOutputStream()
                // The bitmap is recompressed as JPEG at quality 50 before saving.
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes)
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                // Saved under a folder named after the app in external storage, as IMG_ followed
                // by a yyyyMMdd_HHmmss timestamp.
                val photoDirectory = File(Environment.getExternalStorageDirectory().toString() + "/" + getString(R.string.app_name))
                val f = File(photoDirectory, "IMG_" + timeStamp + ".jpg")
                try {
                    photoDirectory.mkdirs()
                    f.createNewFile()
                    val fo = FileOutputStream(f)
                    fo.write(bytes.toByteArray())
                    fo.close()

                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // Without an output URI the camera returns no data URI; the saved JPEG is sent.
                if (imageUri == null) imageUri = Uri.fromFile(f)

                layoutWithText.visibility = View.INVISIBLE
                recipeImage.setImageBitmap(imageBitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Leaving is allowed only while no upload is running.
     */
    public override fun onBackPressed() {
        if (isSending.not()) {
            super.onBackPressed()
        }
    }

    /**
     * Shows the message in the app's custom toast layout for the short duration.
     */
    private fun showToast(toastText: String) {
        val toast = Toast(context)
        val view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null)
        val text = view.findViewById<TextView>(R.id.textToast)
        text.text = toastText
        toast.view = view
        toast.setDuration(Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * On API 23 and later asks for READ_EXTERNAL_STORAGE if it is not yet granted, using request
     * code 1; older versions need no runtime request.
     */
    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                requestPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE), 1)
            }
        }
    }

    /**
     * Attaching here and detaching in onStop limits auth-driven UI changes to the time the
     * activity is visible.
     */
    override fun onStart() {
        super.onStart()
        firebaseAuth.addAuthStateListener(authListener!!)
    }

    override fun onStop() {
        super.onStop()
        if (authListener != null) {
            firebaseAuth.removeAuthStateListener(authListener!!)
        }
    }

}
