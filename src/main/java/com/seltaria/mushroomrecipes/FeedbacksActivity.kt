/*
 * Shows the ratings and written feedback for one recipe, taken from the launching intent, and lets
 * a signed-in user save their own, backed by a realtime database path under user-posts. onCreate
 * stacks three views in mainLayout: a header in slot 0, a stats block at index 1 and the feed
 * list. The header slot is swapped between a sign-in prompt, an editable form and a read-only view
 * of the user's own post. loadFeeds attaches a value listener that rebuilds feedItems, the list
 * behind FeedsAdapter, and recomputes the average. The save menu item writes the form through
 * saveFeedback, and the same listener then shows it again.
 */
package com.seltaria.mushroomrecipes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import de.hdodenhof.circleimageview.CircleImageView
import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap

/**
 * Lifecycle order matters: onCreate calls loadFeeds, which sets auth and authListener before
 * onStart registers the listener; onStop unregisters it, and onPause detaches the database
 * listener.
 */
class FeedbacksActivity : AppCompatActivity() {

    private lateinit var toolbar: Toolbar
    /**
     * Snapshot of the signed-in user, taken in each loadFeeds call; onDataChange compares its uid
     * with each post's uid, so a later sign-in is only seen after the next loadFeeds, which runs
     * on each resume.
     */
    var currentUser: FirebaseUser? = null
    /**
     * Only ever assigned this activity, here and in onCreate, so isActivityAlive takes its
     * Activity branch.
     */
    var context: Context = this
    lateinit var mainLayout: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var auth: FirebaseAuth
    private lateinit var authListener: FirebaseAuth.AuthStateListener
    lateinit var headerRatingBar: RatingBar
    /**
     * Star value the save item submits; set by the form's rating bar and by onDataChange from the
     * user's stored post, then truncated to Int, so 3.5 is saved as 3 and 0 blocks the save.
     */
    var selectedStars: Float = 0f
    lateinit var feedbackText: EditText
    lateinit var markCountView: TextView
    lateinit var countView: TextView
    lateinit var averageRatingBar: RatingBar
    /**
     * Editable form header; rebuilt each time the auth listener sees a signed-in user, which also
     * points feedbackText and headerRatingBar at the new form.
     */
    internal lateinit var headerUser: View
    /**
     * Read-only header for the user's own post; inflated anew in onDataChange whenever that post
     * is found, and uninitialized until then.
     */
    internal lateinit var headerUserFeed: View
    private lateinit var headerNoUserView: View
    private lateinit var listView: View
    internal lateinit var markView: View
    private lateinit var saveMenuItem: MenuItem
    private lateinit var database: DatabaseReference
    private lateinit var analytics: FirebaseAnalytics
    /**
     * The same ArrayList instance the adapter holds, so clearing or filling it changes what the
     * list shows; each map is keyed by the KEY_ names with String values.
     */
    private lateinit var feedItems: ArrayList<HashMap<String, Any>>
    /**
     * Reference and listener last attached by loadFeeds, kept so onPause and the next loadFeeds
     * can detach it.
     */
    private var postsRef: DatabaseReference? = null
    private var postsListener: ValueEventListener? = null

    private var recipeId: String = ""

    /** Keys of a feed item map  */
    var KEY_NAME = "NAME"
    /**
     * onBindViewHolder looks items up with the literal strings NAME, RATING, IMAGE and BODY, so
     * these values must stay equal to those literals.
     */
    var KEY_RATING = "RATING"
    var KEY_IMAGE = "IMAGE"
    var KEY_BODY = "BODY"
    var KEY_UID = "UID"

    override fun onResume() {
        super.onResume()
        // loadFeeds runs here on every resume as well as in onCreate. Each call replaces the value
        // listener of the call before; onPause removes it. authListener is made only once.
        loadFeeds()
        populateList()
    }

    override fun onPause() {
        super.onPause()
        postsListener?.let { postsRef?.removeEventListener(it) }
    }

    companion object {
        fun hideKeyboard(activity: Activity) {
            val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            var view = activity.currentFocus
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = View(activity)
            }
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the keyboard closed when the screen opens, even if the form later takes focus.
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_feedbacks)

        // The id is required: a missing numRecipe extra throws here, and the id selects the
        // database child that is read and written.
        recipeId = intent.getStringExtra("numRecipe")!!

        feedItems = ArrayList()
        context = this
        mainLayout = findViewById<View>(R.id.mainLayout) as LinearLayout

        setupToolbar()

        headerNoUserView = createNoUserHeader()
        listView = createFeedsListView()
        markView = createStatsView()
        // This order fixes the indexes used elsewhere: header at 0, replaced through
        // removeViewAt(0) and addView(..., 0), stats at 1, list last.
        mainLayout.removeAllViews()
        mainLayout.addView(headerNoUserView)
        mainLayout.addView(markView)
        mainLayout.addView(listView)
        // Must run before onStart, which registers the authListener created in loadFeeds.
        loadFeeds()

    }

    private fun createFeedsListView(): View {
        val view: View = layoutInflater.inflate(R.layout.feeds_list, null)
        recyclerView = view.findViewById<View>(R.id.feedsRecycler) as RecyclerView

        return view
    }

    private fun createNoUserHeader(): View {
        val headerView: View = layoutInflater.inflate(R.layout.top_feeds_nouser, null)
        val signInButton = headerView.findViewById<View>(R.id.buttonSign) as TextView
        signInButton.setOnClickListener { onRegisterClick(it) }

        return headerView
    }

    private fun onRegisterClick(view: View) {
        openRegistration()
    }

    private fun createUserHeader(): View {
        val headerView: View = layoutInflater.inflate(R.layout.top_feeds_user, null)
        feedbackText = headerView.findViewById<View>(R.id.textBody) as EditText
        headerRatingBar = headerView.findViewById<View>(R.id.ratingBar) as RatingBar
        // Every change of the form's stars is copied into selectedStars, which the save item
        // reads.
        headerRatingBar.setOnRatingChangeListener(RatingBar.OnRatingChangeListener{ mark: Float -> setStarsFromRating(mark) })

        return headerView
    }

    private fun setStarsFromRating(mark: Float) {
        selectedStars = mark
    }

    private fun createStatsView(): View {
        val headerView: View = layoutInflater.inflate(R.layout.top_feeds_second, null)
        markCountView = headerView.findViewById<View>(R.id.markFeeds) as TextView
        countView = headerView.findViewById<View>(R.id.kolFeeds) as TextView
        averageRatingBar = headerView.findViewById<View>(R.id.ratingBar) as RatingBar

        // init views
        markCountView.text = "0"
        countView.text = "(0)"
        // These zero values show until the first data change, and are restored there when the path
        // has no posts.
        averageRatingBar.setStar(0f)

        return headerView
    }

    private fun openRegistration() {
        val loginIntent = Intent(this, RegistrationActivity::class.java)
        startActivity(loginIntent)
    }

    private fun loadFeeds() {
        // firebase analytics
        analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("full_text", "feeds screen")
        analytics.logEvent("feeds_screen", bundle)

        // firebase comments
        val ref = FirebaseDatabase.getInstance().reference
        database = ref
        // Path is the posts node name from resources, then user-posts, then recipeId; saveFeedback
        // writes under the same path plus the uid, so each user holds at most one post per recipe.
        val postRef = ref.child(
            getText(R.string.name_database_posts)
                .toString()
        ).child("user-posts").child(recipeId)
        currentUser = FirebaseAuth.getInstance().currentUser
        auth = FirebaseAuth.getInstance()
        // Created once per activity instance; whenever it fires with a signed-in user it puts a
        // fresh form in slot 0, replacing whatever header is there, the read-only own-post header
        // included.
        if (!::authListener.isInitialized) authListener = FirebaseAuth.AuthStateListener(){
            if (it.currentUser != null) { // ... user have been registered
                headerUser = createUserHeader()
                mainLayout.removeViewAt(0)
                mainLayout.addView(headerUser, 0)
            }
        }
        // Detaches the previous call's listener before adding a new one, so only one value
        // listener feeds the views.
        postsListener?.let { postRef.removeEventListener(it) }
        postsRef = postRef
        postsListener = postRef.addValueEventListener(object : ValueEventListener {
            // Errors are ignored; the views keep their last values.
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // count includes the user's own post, which goes to the header, so the average and
                // the bracketed count cover every post while the list can hold one fewer.
                val count = dataSnapshot.childrenCount.toInt()
                var sum = 0f
                feedItems.clear()
                // Because the adapter holds feedItems itself, clearing and notifying empties the
                // visible list before it is refilled.
                recyclerView.adapter?.notifyDataSetChanged()
                if (count > 0) {
                    // Children come from the snapshot's Map values, so they appear in that map's
                    // order; each value is read as a HashMap with uid, starCount, body, author and
                    // photoUser.
                    val values = (dataSnapshot.value as Map<*, *>?)!!.values.toTypedArray()
                    var i = 0
                    while (i < count) {
                        val user = currentUser
                        val tempComment = HashMap<String, Any>()
                        // A post is the user's own when its uid, turned into a string, equals the
                        // signed-in uid; such a post fills the header and is not added to
                        // feedItems.
                        if (user != null && user.uid == "" + (values[i] as HashMap<*, *>).get("uid")) {
                            // we loaded user feed
                            // show top_feeds_user_withfeed header instead top_feeds_user
                            headerUserFeed = layoutInflater.inflate(R.layout.top_feeds_user_withfeed, null)
                            // Replaces slot 0 with the read-only header; a new one is inflated on
                            // every data change that holds the user's post.
                            mainLayout.removeViewAt(0)
                            mainLayout.addView(headerUserFeed, 0)

                            val userRatingBar =
                                headerUserFeed.findViewById<View>(R.id.ratingBar) as RatingBar
                            val userName = headerUserFeed.findViewById<View>(R.id.textName) as TextView
                            val userFeed = headerUserFeed.findViewById<View>(R.id.textFeed) as TextView
                            val userAvatar = headerUserFeed.findViewById<View>(R.id.avatar) as CircleImageView
                            val buttonChangeFeed =
                                headerUserFeed.findViewById<View>(R.id.buttonChange) as Button

                            // get data
                            val comment = (values[i] as HashMap<*, *>)
                            val ratingFloat = ("" + comment["starCount"]).toFloat()
                            userRatingBar.setStar(ratingFloat)
                            // Seeds selectedStars so the change button pre-fills the form with the
                            // stored stars, and a save without touching the bar keeps them.
                            selectedStars = ratingFloat
                            val body = "" + comment["body"]
                            if (body.isEmpty()) {
                                userFeed.visibility = View.GONE
                            } else {
                                userFeed.visibility = View.VISIBLE
                                userFeed.text = body
                            }
                            userName.text = user.displayName
                            // A null photo URL becomes the string "null", four characters, so this
                            // length check sends it to the default avatar branch.
                            if (("" + user.photoUrl).length > 5) {
                                // Glide is started only while the activity is neither destroyed
                                // nor finishing, since this callback can arrive after the user
                                // leaves.
                                if (isActivityAlive(context)) {
                                Glide.with(context).load("" + user.photoUrl)
                                    .apply(
                                        RequestOptions()
                                            .placeholder(R.drawable.empty_avatar).centerCrop()
                                            .skipMemoryCache(true)
                                            .dontAnimate()
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    )
                                    .into(userAvatar)
                                }
                            } else {
                                if (isActivityAlive(context)) {
                                Glide.with(context).load(R.drawable.empty_avatar)
                                    .apply(
                                        RequestOptions()
                                            .placeholder(R.drawable.empty_avatar).centerCrop()
                                            .skipMemoryCache(true)
                                            .dontAnimate()
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    )
                                    .into(userAvatar)
                                }
                            }

                            // listeners
                            buttonChangeFeed.setOnClickListener {
                                // Swaps the editable form back into slot 0 and fills it with the
                                // stored body and stars; it relies on headerUser having been built
                                // by the auth listener.
                                mainLayout.removeViewAt(0)
                                mainLayout.addView(headerUser, 0)
                                feedbackText.setText(body)
                                headerRatingBar.setStar(selectedStars)
                            }
                        } else {
                            val comment = (values[i] as HashMap<*, *>)
                            // Values are stored as strings; a missing field becomes "null".
                            tempComment[KEY_RATING] = "" + comment["starCount"]
                            tempComment[KEY_NAME] = "" + comment["author"]
                            tempComment[KEY_BODY] = "" + comment["body"]
                            tempComment[KEY_UID] = "" + comment["uid"]
                            tempComment[KEY_IMAGE] = "" + comment["photoUser"]
                            feedItems.add(tempComment)
                        }
                        val comment = (values[i] as HashMap<*, *>)
                        // The sum parses starCount as Int while the header parses it as Float;
                        // saveFeedback stores an Int, so both read the same number.
                        sum = sum + ("" + comment["starCount"]).toInt()
                        i++
                    }
                }
                if (count != 0) {
                    // An earlier empty snapshot may have removed the stats view; it is put back at
                    // index 1, below the header.
                    if (markView.parent == null) mainLayout.addView(markView, 1)
                    // Example: stars 4, 4 and 5 give sum 13 and count 3, so the bar shows 4.333,
                    // the text shows 4.3 after rounding, and (3) is shown beside it.
                    val ratingFloat = sum / count
                    markCountView.text =
                        roundRating(ratingFloat, 1).toString()
                    countView.text = ("(" + count.toString()) + ")"
                    averageRatingBar.setStar(ratingFloat)
                } else {
                    markCountView.text = "0"
                    countView.text = ("(0)")
                    averageRatingBar.setStar(0f)
                    // With no posts, the stats view is taken out of the layout until the first post
                    // arrives.
                    mainLayout.removeView(markView)
                }
                // With only the user's own post, feedItems stays empty and the adapter is not
                // rebuilt; the earlier clear and notify already emptied the list.
                if (feedItems.size > 0) populateList()
            }
        })
    }

    /**
     * Rounds from the Float's decimal string rather than its binary value: 4.35f gives "4.35" and
     * then 4.4 with HALF_UP, while its exact binary value lies just under 4.35.
     */
    fun roundRating(r: Float, digits: Int): BigDecimal {
        val value = r.toString()
        var bd = BigDecimal(value)
        bd = bd.setScale(digits, BigDecimal.ROUND_HALF_UP)
        return bd
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun setupToolbar() {
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.title = intent.getStringExtra("titleRecipe")
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar.setTitleTextColor(Color.BLACK)
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { v: View -> onNavigationClick(v) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.for_feeds, menu)
        // The first item of the for_feeds menu is used as the save action.
        saveMenuItem = menu.getItem(0)
        saveMenuItem.isVisible = true
        // onSubmitClick returns false, so the click is not consumed and normal menu handling still
        // runs.
        saveMenuItem.setOnMenuItemClickListener { item: MenuItem -> onSubmitClick(item) }
        return true
    }

    private fun onSubmitClick(item: MenuItem): Boolean {
        val user = FirebaseAuth.getInstance().currentUser
        // Truncated toward zero, so any rating below one star counts as none and shows the
        // no_stars toast.
        val starCount = selectedStars.toInt()
        if (starCount > 0) {
            // Expects a signed-in user and a built form, since user!! and feedbackText are used
            // directly; a missing photo is passed as "null".
            saveFeedback(user!!.uid, user.displayName, feedbackText.text.toString(), starCount, "" + user.photoUrl)
            // An existing read-only header goes back into slot 0 at once; the database listener
            // then refreshes it with the saved post.
            if (::headerUserFeed.isInitialized) {
                mainLayout.removeViewAt(0)
                mainLayout.addView(headerUserFeed, 0)
            }
        } else showToast(getText(R.string.no_stars) as String)
        // feedbackText exists only after a signed-in form was built, so this check keeps the
        // no-stars path from touching an uninitialized field.
        if (::feedbackText.isInitialized) feedbackText.clearFocus()
        hideKeyboard(this)
        return false
    }

    private fun showToast(message: String) {
        // Shows the inflated toast_layout, with the given text, as the toast's view.
        val toast = Toast(context)
        val inflater = LayoutInflater.from(context)
        val toastView = inflater.inflate(R.layout.toast_layout, null)
        val textView = toastView.findViewById<TextView>(R.id.textToast)
        textView.text = message
        toast.view = toastView
        toast.duration = Toast.LENGTH_SHORT
        toast.show()
    }

    override fun onStart() {
        super.onStart()
        // Firebase calls an auth listener with the current state once it is registered, so a
        // signed-in user gets a fresh form in slot 0 on each start.
        auth.addAuthStateListener(authListener)

        // hide keyboard
        val currentFocus = currentFocus
        if (currentFocus != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregisters so the listener does not swap headers while the activity is stopped.
        if (::authListener.isInitialized) {
            auth.removeAuthStateListener(authListener)
        }
    }


    /** Save a comment to the remote database  */
    private fun saveFeedback(uid: String, author: String?, body: String, starCount: Int, url: String) {
        // onDataChange reads the stored fields back by the names uid, starCount, body, author and
        // photoUser.
        val comment = CommentData(uid, author, body, starCount, url)
        val commentValues = comment.toMap()
        val childUpdates: MutableMap<String, Any> = HashMap()
        // One update keyed by the full path ending in the uid, so a second save by the same user
        // overwrites the first instead of adding a post.
        childUpdates[getText(R.string.name_database_posts).toString() + "/" + "user-posts" + "/" + recipeId + "/" + uid] = commentValues
        database.updateChildren(childUpdates)
        // No completion listener is attached, so this toast appears as soon as the update is
        // issued, without waiting for the write.
        showToast(getText(R.string.textCommentWasSend) as String)
    }

    fun populateList() {
        // Each call sets a new layout manager and a new adapter over feedItems; the guard covers a
        // call made before the list view exists.
        if (::recyclerView.isInitialized) {
            recyclerView.setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(context)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = FeedsAdapter(feedItems)
        }
    }

    /** Inner class which helps to load a list of feeds  */
    inner class FeedsAdapter(private val items: ArrayList<HashMap<String, Any>>) : RecyclerView.Adapter<FeedsAdapter.FeedViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedViewHolder {
            // inflate this data into the layout
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_for_feeds, parent, false)
            // make it appear
            return FeedViewHolder(v)
        }

        override fun onBindViewHolder(holder: FeedViewHolder, position: Int) {
            // set your on data with item value
            val starRating = ("" + items[position]["RATING"]).toFloat()
            val imageUser = "" + items[position]["IMAGE"]
            // As in the own-post header, a missing image reads as "null", four characters, and
            // falls back to the default avatar.
            if (imageUser.length > 5) {
                if (isActivityAlive(context)) {
                Glide.with(context).load(imageUser)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.empty_avatar).centerCrop()
                            .skipMemoryCache(true)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                    )
                    .into(holder.userAvatar)
                }
            } else {
                if (isActivityAlive(context)) {
                Glide.with(context).load(R.drawable.empty_avatar)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.empty_avatar).centerCrop()
                            .skipMemoryCache(true)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                    )
                    .into(holder.userAvatar)
                }
            }
            holder.ratingBar.setStar(starRating)
            holder.userName.text = "" + items[position]["NAME"]

            val body = "" + items[position]["BODY"]
            if (body.isEmpty()) {
                holder.userFeed.visibility = View.GONE
            } else {
                holder.userFeed.visibility = View.VISIBLE
                holder.userFeed.text = body
            }

            // fix item width
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Set on every bind, so each row spans the full list width with wrapped height,
            // whatever params the row had before.
            holder.itemView.layoutParams = params

        }

        /** Holds the views of a feed item  */
        inner class FeedViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val ratingBar: RatingBar = v.findViewById<View>(R.id.ratingBar) as RatingBar
            val userName = v.findViewById<View>(R.id.userName) as TextView
            val userAvatar = v.findViewById<View>(R.id.userImage) as CircleImageView
            val userFeed = v.findViewById<View>(R.id.feedBody) as TextView
        }

    }

    private fun isActivityAlive(context: Context?): Boolean {
        // check if activity destroyed, for example by back button press
        if (context == null) {
            return false
        }
        if (context is Activity) {
            // isDestroyed needs API 17; on older versions a live Activity is assumed and true is
            // returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return !context.isDestroyed && !context.isFinishing
            }
        }
        // Contexts that are not activities are treated as alive.
        return true
    }
}
