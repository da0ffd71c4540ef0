/*
 * Holds the splash screen while an optional update file is fetched from Firebase Storage, then
 * opens HomeActivity. onCreate calls checkConnectionAndUpdate, which either schedules the launch
 * at once when offline or calls fetchUpdate. fetchUpdate checks the remote metadata against a
 * read-only local copy, or else downloads a fresh one. Each success or failure listener sets
 * updateIdle back to true and calls scheduleHomeLaunch(3). updateIdle and homeScheduled together
 * allow one launch, and only after a download ends, while a 10-second fallback launches
 * regardless.
 */
package com.seltaria.mushroomrecipes

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.OnProgressListener

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import io.fabric.sdk.android.Fabric

import java.io.File
import java.io.IOException

class SplashScreenActivity : AppCompatActivity() {
    private var downloadText: TextView? = null
    /**
     * False only while a getFile download runs; scheduleHomeLaunch does nothing during that time.
     */
    private var updateIdle = true
    /**
     * Set once a launch is posted by scheduleHomeLaunch or made by the 10-second fallback below.
     * This stops a second post, and it makes the fallback skip its own launch.
     */
    private var homeScheduled = false

    private var context: Context = this@SplashScreenActivity

    private val preferencesName = "premium"
    override fun onCreate(savedInstanceState: Bundle?) {

        // When required splits are missing, this branch is empty, so no layout, update check or
        // launch happens.
        if (MissingSplitsManagerFactory.create(this@SplashScreenActivity).disableAppIfMissingRequiredSplits()) {

        } else {
            super.onCreate(savedInstanceState)

            Fabric.with(this, Crashlytics())

            setContentView(R.layout.activity_splash_screen)
            context = this@SplashScreenActivity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Make status bar colored
                val window = this.window
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = ContextCompat.getColor(context, R.color.colorAccent)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Make status bar text dark
                    window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
            }
            getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            downloadText = findViewById(R.id.textDownload)
            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics.getInstance(this)
            checkConnectionAndUpdate()
            // Fallback launch after 10000 ms. It ignores updateIdle, so it fires even while a
            // download is still running, unless a shorter launch was already scheduled. It sets
            // homeScheduled, so the download's end then launches nothing more.
            Handler().postDelayed(Runnable {
                if (!homeScheduled) {
                    homeScheduled = true
                    val i = Intent(this@SplashScreenActivity, HomeActivity::class.java)
                    startActivity(i)
                    System.gc()
                    finish()
                }
            }, 10000)
        }
    }

    private fun checkConnectionAndUpdate() {
        // activeNetworkInfo is null when there is no network. That case, and a network that is not
        // connected, skip the download and launch after 3 s.
        val connMgr = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            fetchUpdate()
        } else {
            scheduleHomeLaunch(3)
        }
    }

    private fun fetchUpdate() {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        // The remote path is path_to_update followed by update_name. The local file in the
        // package's data folder uses the same update_name.
        var updateRemotePath = "" + getText(R.string.path_to_update)
        updateRemotePath += getText(R.string.update_name)
        val updateRef = storageRef.child(updateRemotePath)
        val updateLocalFilename = getString(R.string.update_name)
        val updateLocalPath = "data/data/" + packageName + "/" + updateLocalFilename
        val localFile = File(updateLocalPath)
        // A read-only local file is a finished earlier download; only re-download when the remote one is newer
        if (localFile.exists() && !(localFile.exists() and localFile.canWrite())) {
            updateRef.metadata.addOnSuccessListener(OnSuccessListener { meta: StorageMetadata ->
                onUpdateMetadataReceived(localFile, this@SplashScreenActivity, updateRef, meta)
            }).addOnFailureListener(OnFailureListener { onUpdateCheckFailed(this@SplashScreenActivity, it) })
        } else {
            try {
                // This branch also covers an existing writable file left by an unfinished earlier
                // download. createNewFile leaves that file in place, and the download writes into
                // it.
                localFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                scheduleHomeLaunch(3)
            }
            val task: FileDownloadTask = updateRef.getFile(localFile)
            // Set right after getFile starts, so any scheduleHomeLaunch call waits until the
            // success or failure listener resets it.
            updateIdle = false
            task
                    .addOnSuccessListener(OnSuccessListener { onDownloadComplete(localFile, this@SplashScreenActivity, it) })
                    .addOnFailureListener(OnFailureListener { onDownloadFailedDeleteFile(this@SplashScreenActivity, localFile, it) })
                    .addOnProgressListener(OnProgressListener { showDownloadProgress(this@SplashScreenActivity, it) })
        }
    }

    /**
     * Called with the remote metadata of a finished local copy. Example: a file downloaded at time
     * 5000 has lastModified 5000. If the remote was last updated at 1000, the copy is kept and the
     * launch follows in 3 s. If the remote was updated at 6000, the old copy is deleted and a
     * fresh one is downloaded, with the same end handling as in fetchUpdate.
     */
    private fun onUpdateMetadataReceived(localFile: File, activity: SplashScreenActivity, gsReference: StorageReference,
                                         meta: StorageMetadata) {
        // The file is fetched again only when meta.updatedTimeMillis is greater than the local lastModified
        // value. Otherwise the existing file is kept.
        if (meta.updatedTimeMillis > localFile.lastModified()) {
            localFile.delete()
            try {
                localFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
                activity.scheduleHomeLaunch(3)
            }
            activity.updateIdle = false
            gsReference
                    .getFile(localFile)
                    .addOnSuccessListener(OnSuccessListener { onDownloadFinished(localFile, activity, it) })
                    .addOnFailureListener(OnFailureListener { onDownloadFailedRetry(activity, localFile, it) })
                    .addOnProgressListener(OnProgressListener { showDownloadStarted(activity, it) })
        } else {
            // Keeping the file ends the wait the same way a finished download does.
            activity.downloadText!!.visibility = View.INVISIBLE
            activity.updateIdle = true
            activity.scheduleHomeLaunch(3)
        }
    }

    /**
     * A failed metadata request leaves the local copy as it is and still moves on to the home
     * screen.
     */
    private fun onUpdateCheckFailed(activity: SplashScreenActivity, it: Exception) {
        activity.downloadText!!.visibility = View.INVISIBLE
        activity.updateIdle = true
        activity.scheduleHomeLaunch(3)
    }

    private fun onDownloadFinished(localFile: File, activity: SplashScreenActivity, it: FileDownloadTask.TaskSnapshot) {
        // Read-only marks the copy as complete, so the next start takes the metadata path in
        // fetchUpdate instead of downloading again.
        localFile.setReadOnly()
        activity.updateIdle = true
        activity.scheduleHomeLaunch(3)
    }

    private fun onDownloadFailedRetry(activity: SplashScreenActivity, localFile: File, it: Exception) {
        activity.downloadText!!.visibility = View.INVISIBLE
        // Removes the partial file so nothing half-written stays behind; the next start finds no
        // file and downloads again.
        localFile.delete()
        activity.updateIdle = true
        activity.scheduleHomeLaunch(3)
    }

    private fun showDownloadStarted(activity: SplashScreenActivity, it: FileDownloadTask.TaskSnapshot) {
        // Called on each progress event, so the text is set again every time; showDownloadProgress
        // does the same for the first download.
        activity.downloadText!!.visibility = View.VISIBLE
        activity.downloadText!!.setText(R.string.downloadUpdate)
    }

    private fun scheduleHomeLaunch(seconds: Int) {
        // Both guards must pass. While a download runs, the call is dropped and the listener's
        // later call schedules the launch instead; once homeScheduled is set, further calls do
        // nothing. seconds becomes milliseconds as a Long, so 3 gives a 3000 ms delay.
        if (updateIdle) {
            if (!homeScheduled) {
                homeScheduled = true
                val activity = this@SplashScreenActivity
                Handler().postDelayed(Runnable { launchHome(activity) }, seconds * 1000L)
            }
        }
    }

    private fun launchHome(activity: SplashScreenActivity) {
        // Finishing the splash after starting HomeActivity removes it from the back stack, so
        // pressing back does not return to it.
        val i = Intent(activity, HomeActivity::class.java)
        activity.startActivity(i)
        System.gc()
        activity.finish()
    }

    /**
     * Same steps as onDownloadFinished, used for the first download in fetchUpdate.
     */
    private fun onDownloadComplete(localFile: File, activity: SplashScreenActivity, it: FileDownloadTask.TaskSnapshot) {
        localFile.setReadOnly()
        activity.updateIdle = true
        activity.scheduleHomeLaunch(3)
    }

    private fun onDownloadFailedDeleteFile(activity: SplashScreenActivity, localFile: File, it: Exception) {
        activity.downloadText!!.visibility = View.INVISIBLE
        // Same cleanup as onDownloadFailedRetry, for a first download.
        localFile.delete()
        activity.updateIdle = true
        activity.scheduleHomeLaunch(3)
    }

    private fun showDownloadProgress(activity: SplashScreenActivity, it: FileDownloadTask.TaskSnapshot) {
        activity.downloadText!!.visibility = View.VISIBLE
        activity.downloadText!!.setText(R.string.downloadUpdate)
    }
}
