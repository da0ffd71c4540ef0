/*
 * Shows a single recipe with its image, author, average rating and two swipeable tabs for
 * ingredients and directions. The user can mark the recipe as wished-for or made, share it, open
 * its feedback screen and open a calorie screen. onCreate finds the recipe from an intent extra or
 * a URI query parameter and pads its number to a six-character id. That id then keys the saved
 * lists, the Firebase posts path and the image file name. The wishlist and made lists are strings
 * of six-character ids joined end to end in SharedPreferences, and the wishlist is also written to
 * a per-user Firebase node once the screen has started for a signed-in user.
 */
package com.seltaria.mushroomrecipes

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class RecipeActivity : AppCompatActivity() {
    /**
     * Only index 0 is ever read; the list comes from the "numRecipe" extra or is built in onCreate
     * with one element.
     */
    private var recipes: ArrayList<Recipe>? = null
    private var wishlistPreferences: SharedPreferences? = null
    private var madePreferences: SharedPreferences? = null
    private var premiumPreferences: SharedPreferences? = null
    private var postsRef: DatabaseReference? = null
    private var favoritesRef: DatabaseReference? = null
    private var favoritesListener: ValueEventListener? = null
    private var postsListener: ValueEventListener? = null
    private var databaseRef: DatabaseReference? = null
    private var auth: FirebaseAuth? = null

    /**
     * Six-character padded ids joined with no separator, e.g. "000012000345" holds recipes 12 and
     * 345; the favorites listener in onStart replaces it with the remote value.
     */
    private var wishlistIds: String? = "" // favorite Recipes
    /**
     * Same format as wishlistIds, but kept only in local preferences.
     */
    private var madeIds: String? = "" // made Recipes
    private var title = ""
    /**
     * Lines of the recipe's ingredient text; this list is handed to the ingredients page and used
     * again when sharing.
     */
    private val ingredients = ArrayList<String>()
    private val directions = ArrayList<String>()
    /**
     * Recipe number padded to six characters, e.g. 42 becomes "000042", so it can be compared
     * block by block with the saved lists.
     */
    private var recipeId = ""
    /**
     * One map per rating post, keyed by the key fields below; onDataChange in setupRatings appends
     * to it.
     */
    private val reviews = ArrayList<HashMap<String, Any>>()

    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null

    /**
     * Mirrors whether recipeId occurs in wishlistIds; toggleWishlist reads it to choose between
     * adding and removing.
     */
    private var wishlistState = 0 // yes-state =1; no-state=0
    private var madeState = 0 // yes-state =1; no-state=0

    private var addAllButton: Button? = null
    private var favorButton: TextView? = null
    private var madeButton: TextView? = null
    private var context: Context? = null

    private var analytics: FirebaseAnalytics? = null

    /**
     * Holds the add-all button's visibility while the directions tab is shown, so returning to
     * ingredients restores it.
     */
    private var buttonVisibility = View.INVISIBLE

    /**
     * Map keys for the text, icon, user id, author name and star count fields of each review map.
     */
    private var iconKey = "ICON"
    private var textKey = "TEXT"
    private var idKey = "ID"
    private var nameKey = "NAME"
    private var starsKey = "STARS"

    /**
     * The wishlist and made lists live in separate preference files, so sharing the same key name
     * does not make them collide.
     */
    private val favoritesPreferencesName = "myfavoritesnew" // favorite Recipes PrefName
    private val wishlistKey = "numbers" // favorite Recipes Key
    private val madePreferencesName = "mymade" // made Recipes PrefName
    private val madeKey = "numbers" // made Recipes Key

    private val premiumPreferencesName = "premium" // premium PrefName
    private val premiumKey = "numbers" // premium Key

    /**
     * Stays null when the user counts as premium, and onBackPressed then skips it.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * This screen's own banner, so a second recipe screen neither takes it over nor destroys it.
     */
    private var adView: AdView? = null

    override fun onBackPressed() {
        // Show interstitial ad if it is ready
        interstitialAd?.run {
            if (isLoaded) show()
        }

        // Back navigation goes ahead whether or not the interstitial was shown.
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_tabs)

        val receivedIntent = intent
        // The data URI is only used when no recipe list extra was passed.
        val recipeUri = receivedIntent.data

        // Must be set before setupAds, because its premium branch hides the banner through this
        // field.
        adView = findViewById(R.id.adView)
        setupAds()

        context = this

        recipes = intent.getSerializableExtra("numRecipe") as ArrayList<Recipe>?

        if (recipes == null) {
            // Launch-by-URI path: reloads every recipe into HomeActivity.recipes and wraps the one
            // at the "num" index, e.g. num=3 picks the fourth recipe.
            val recipeLoader = RecipeLoader(context!!)
            HomeActivity.recipes = recipeLoader.loadRecipes()
            recipes = ArrayList()
            recipes!!.add(HomeActivity.recipes[recipeUri!!.getQueryParameter("num")!!.toInt()])
        }

        addAllButton = findViewById(R.id.buttonAddAll)

        favorButton = findViewById(R.id.buttonFavor)
        favorButton!!.setOnClickListener {
            toggleWishlist()
        }

        madeButton = findViewById(R.id.buttonMade)
        madeButton!!.setOnClickListener {
            toggleMade()
        }

        val rateView: View = findViewById(R.id.rateView)
        rateView.setOnClickListener {
            openFeedbacks()
        }

        // Has to be set before setupRatings, which builds the posts path from it, and before
        // loadSavedState, which compares saved ids with it.
        recipeId = padId(recipes!![0].number.toString())

        // Besides the rating listener, this creates analytics, databaseRef and auth. The toggles
        // and onStart dereference these, so it must run before them.
        setupRatings()

        ingredients.clear()

        // Runs after both buttons are found, since it colors them to match the saved state.
        loadSavedState()
        loadRecipeDetails()

        setupToolbar()

        viewPager = findViewById(R.id.viewpager)
        // Comes after loadRecipeDetails because the page bundles take the already filled
        // ingredient and direction lists.
        setupViewPager(viewPager!!)

        tabLayout = findViewById(R.id.tabs)
        tabLayout!!.setupWithViewPager(viewPager)

        // Needs the tabs that setupWithViewPager creates from the adapter's two pages, since it
        // sets custom views on tabs 0 and 1.
        setupTabs()

        val rate: View = findViewById(R.id.buttonRate)
        rate.setOnClickListener {
            openFeedbacks()
        }
    }

    override fun onStart() {
        super.onStart()

        // Check if current user
        val currentUser = auth!!.currentUser
        // Without a signed-in user no listener is added and favoritesRef stays null, so wishlist
        // changes stay local.
        if (currentUser != null) {
            favoritesRef = databaseRef!!.child("Favorites").child(currentUser.uid)
            favoritesRef!!.keepSynced(true)

            favoritesListener = favoritesRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.value != null) {
                        // The remote value replaces the local list as a whole; a null snapshot
                        // leaves the local list and the button color as they were.
                        wishlistIds = dataSnapshot.value!!.toString()

                        wishlistState = 0
                        favorButton!!.setTextColor(ContextCompat.getColor(context!!, R.color.textBlue))

                        // Check the current wishlist state
                        if (wishlistIds != null) {
                            // Compares each full six-character block; leftover characters are
                            // ignored, e.g. a length of 14 gives two blocks.
                            for (i in 0 until wishlistIds!!.length / 6) {
                                val favoriteId = wishlistIds!!.substring(6 * i, 6 * i + 6)

                                if (favoriteId == recipeId) {
                                    favorButton!!.setTextColor(ContextCompat.getColor(context!!, R.color.activeFavor))
                                    wishlistState = 1
                                }
                            }
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
        }
    }

    override fun onStop() {
        // onStart adds a new listener each time, so the one it added is removed here.
        favoritesListener?.let { favoritesRef?.removeEventListener(it) }
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_recipe, menu)

        // Share click
        menu.getItem(0).setOnMenuItemClickListener {
            shareRecipe()
            // Returning false lets the menu go on to normal handling, so onOptionsItemSelected is
            // still called for this item.
            false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.

        if (item.itemId == R.id.itemKcal) {
            openKcal()
        }

        // The kcal item is also passed to the superclass after the calorie screen is opened.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {

        // The posts listener added in onCreate stops with the screen.
        postsListener?.let { postsRef?.removeEventListener(it) }
        postsRef = null

        // Try to reduce memory consumption
        System.gc()
        // The banner is released together with the screen.
        adView?.destroy()

        super.onDestroy()
    }

    override fun onPause() {
        // The banner is paused and resumed together with the activity.
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    private fun loadRecipeDetails() {
        ingredients.clear()

        title = recipes!![0].title
        // Splits on newlines; dropLastWhile removes only trailing empty entries, so "a\n\nb\n"
        // gives ["a", "", "b"].
        val directionsArray = recipes!![0].direction.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        directions.addAll(directionsArray)
        val ingArray = recipes!![0].ingredients.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        ingredients.addAll(ingArray)

        // Show author
        val textAuthor: TextView = findViewById(R.id.textAuthor)
        val textName: TextView = findViewById(R.id.textName)
        // With an empty author, both the label and the name are hidden rather than showing a blank
        // name.
        if (recipes!![0].author.isNotEmpty()) {
            textName.text = recipes!![0].author
        } else {
            textName.visibility = View.GONE
            textAuthor.visibility = View.GONE
        }

        val textTitle: TextView = findViewById(R.id.recipeTitle)
        val imageView: ImageView = findViewById(R.id.recipeImage)

        textTitle.text = title

        // Set the image
        loadImage(recipeId, imageView)

        // To make image view square
        val displayMetrics = resources.displayMetrics
        val imageSize = displayMetrics.widthPixels
        val imageViewParams = imageView.layoutParams
        val mMargin = resources.getDimension(R.dimen.marginImageRecipe)
        // The height is the screen width minus two margins, e.g. 1080 px and a 24 px margin give
        // 1032 px.
        imageViewParams.height = (imageSize - mMargin * 2).toInt()
        imageView.layoutParams = imageViewParams
    }

    private fun toggleMade() {
        val editor = madePreferences!!.edit()

        // The add branch appends recipeId to the end of the list; the state flag keeps a second
        // tap from adding it again.
        if (madeState == 0) { // if FALSE --> recipe not in list
            madeButton!!.setTextColor(ContextCompat.getColor(context!!, R.color.activeFavor))
            madeState = 1 // set recipe state to current
            madeIds = madeIds!! + recipeId // add recipe to list
            editor.putString(madeKey, madeIds)
            editor.apply()

            // Analytics
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "add_to_made")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics!!.logEvent("add_to_made", bundle)

            // Show toast
            showToast(getText(R.string.addedToMade) as String)
        } else { // if TRUE --> recipe in list
            madeButton!!.setTextColor(ContextCompat.getColor(context!!, R.color.textBlue))
            madeState = 0
            var newMadeIds = ""

            // Rebuilds the list from every block that differs from recipeId, so all copies of this
            // id are dropped.
            for (i in 0 until madeIds!!.length / 6) {
                val currentRecipeNum = madeIds!!.substring(6 * i, 6 * i + 6)

                if (currentRecipeNum != recipeId) {
                    newMadeIds += currentRecipeNum
                }
            }

            // If deletion occurred
            if (newMadeIds != madeIds) {
                madeIds = newMadeIds
                editor.putString(madeKey, madeIds)
                editor.apply()
            }

            // Show toast
            showToast(getText(R.string.dellFromMade) as String)

            // Analytics
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_made")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics!!.logEvent("dell_from_made", bundle)
        }
    }

    private fun toggleWishlist() {
        // Starts with the "added" message; the remove branch switches it, and a single toast is
        // shown at the end.
        var toastMessage = R.string.addedToFavorites

        val editor = wishlistPreferences!!.edit()

        if (wishlistState == 0) { // if FALSE --> recipe not in list
            favorButton!!.setTextColor(ContextCompat.getColor(context!!, R.color.activeFavor))
            wishlistState = 1 // set recipe state to current
            wishlistIds = wishlistIds!! + recipeId // add recipe to list
            editor.putString(wishlistKey, wishlistIds)
            editor.apply()

            // Analytics
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WISHLIST")
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WISHLIST")
            analytics!!.logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle)

            // The remote write happens only after onStart has set favoritesRef for a signed-in
            // user; that node's listener then receives the same value back.
            favoritesRef?.setValue(wishlistIds)
        } else { // if TRUE --> recipe in list
            toastMessage = R.string.dellFromFavorites
            favorButton!!.setTextColor(ContextCompat.getColor(context!!, R.color.textBlue))
            wishlistState = 0
            var newWishlistIds = ""

            for (i in 0 until wishlistIds!!.length / 6) {
                val currentRecipeNum = wishlistIds!!.substring(6 * i, 6 * i + 6)

                if (currentRecipeNum != recipeId) {
                    newWishlistIds += currentRecipeNum
                }
            }

            // If deletion occurred
            if (newWishlistIds != wishlistIds) {
                wishlistIds = newWishlistIds
                editor.putString(wishlistKey, newWishlistIds)
                editor.apply()
            }

            // Analytics
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "dell_from_wishlist")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recipe")
            analytics!!.logEvent("dell_from_wishlist", bundle)

            favoritesRef?.setValue(wishlistIds)
        }

        showToast(getText(toastMessage) as String)
    }

    private fun openKcal() {
        val activityKcal = Intent(this, KcalActivity::class.java)

        startActivity(activityKcal)
    }

    private fun openFeedbacks() {
        // The feedback screen opens only when the active network reports connected; otherwise a
        // toast explains why.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
            val activityFeedbacks = Intent(this, FeedbacksActivity::class.java)
            // The padded six-character id is passed, the same form used in the posts path.
            activityFeedbacks.putExtra("numRecipe", recipeId)
            activityFeedbacks.putExtra("titleRecipe", title)
            startActivity(activityFeedbacks)
        } else {
            val error = getText(R.string.noInternetConnection) as String
            showToast(error)
        }
    }

    private fun shareRecipe() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        // Prepare string for sharing
        var shareText = "$title\n"
        shareText += getText(R.string.textIngr).toString() + "\n\n"
        for (i in ingredients.indices) {
            shareText += """${ingredients[i]}
"""
        }
        shareText += "\n"
        shareText += getText(R.string.textDirect).toString() + "\n\n"
        for (i in directions.indices) {
            shareText += """${directions[i]}
"""
        }
        shareText += "\nhttp://play.google.com/store/apps/details?id=" + packageName + "\n"

        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        // If no app can take ACTION_SEND, the error toast is shown; the share event has already
        // been logged by then.
        try {
            // Analytics
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "share")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Recipe")
            analytics!!.logEvent(FirebaseAnalytics.Event.SHARE, bundle)

            startActivity(Intent.createChooser(sharingIntent, getText(R.string.textShare)))
        } catch (ex: ActivityNotFoundException) {
            showToast(getText(R.string.textShareError) as String)
        }
    }

    private fun setupAds() {
        when {
            // Premium hides the banner and never creates the interstitial.
            isPremium() -> {
                // Hide ads view
                adView!!.visibility = View.INVISIBLE
            }
            else -> {
                // Load ad view
                val bannerView: AdView = findViewById(R.id.adView)
                // Create an ad request
                val adRequest = AdRequest.Builder().build()

                // Start loading the ad
                bannerView.loadAd(adRequest)

                // Prepare interstitial ad
                interstitialAd = InterstitialAd(this)
                // The interstitial's unit id comes from a string resource.
                interstitialAd!!.adUnitId = getText(R.string.interstitial).toString()

                // Load interstitial ad
                loadInterstitialRequest()

                // Set ad listener
                bannerView.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        // Resize viewpager according height of the ad view
                        when (resources.configuration.orientation) {
                            // In portrait the pager's bottom margin becomes the banner height plus
                            // 8 px and the add-all button's becomes the banner height, e.g. a 150
                            // px banner gives 158 and 150.
                            Configuration.ORIENTATION_PORTRAIT -> {
                                // The null check and the empty catch skip the resize when the
                                // pager or its layout params are not in the expected state.
                                if (viewPager != null) {
                                    // Check if viewpager available to prevent app crashing
                                    try {
                                        val paramsForAdViewForPortrait = viewPager!!.layoutParams as CoordinatorLayout.LayoutParams
                                        paramsForAdViewForPortrait.setMargins(
                                                0, 0, 0, bannerView.adSize
                                                        .getHeightInPixels(context) + 8
                                        )
                                        viewPager!!.layoutParams = paramsForAdViewForPortrait

                                        val paramsForAddAllButton = addAllButton!!.layoutParams as RelativeLayout.LayoutParams
                                        paramsForAddAllButton.setMargins(0, 0, 0, bannerView.adSize.getHeightInPixels(context))
                                        addAllButton!!.layoutParams = paramsForAddAllButton
                                    } catch (e: Exception) {}//Do nothing
                                }
                            }
                            else -> {
                                // Set if orientation landscape
                                val mNavHeight = (bannerView.adSize.getHeightInPixels(context) + 8).toFloat()

                                val layoutForLand: LinearLayout = findViewById(R.id.mainLayout)
                                val paramsForAdViewForLand = layoutForLand.layoutParams as RelativeLayout.LayoutParams
                                paramsForAdViewForLand.setMargins(0, 0, 0, mNavHeight.toInt())
                                layoutForLand.layoutParams = paramsForAdViewForLand
                            }
                        }
                    }
                }
            }
        }
    }

    private fun isPremium(): Boolean {
        // The premium preferences are read again on each call.
        premiumPreferences = getSharedPreferences(premiumPreferencesName, Context.MODE_PRIVATE)
        var isPremium = ""
        // Any non-empty stored value counts as premium.
        if (premiumPreferences!!.contains(premiumKey)) {
            isPremium = premiumPreferences!!.getString(premiumKey, "")!!
        }

        // An active reward counts as premium
        if (isPremium.isEmpty() && isRewardActive()) {
            isPremium = "1"
        }

        return isPremium.isNotEmpty()
    }

    private fun loadSavedState() {
        // When a key is missing, the field keeps its "" default.
        wishlistPreferences = getSharedPreferences(favoritesPreferencesName, Context.MODE_PRIVATE)
        if (wishlistPreferences!!.contains(wishlistKey)) {
            wishlistIds = wishlistPreferences!!.getString(wishlistKey, "")
        }

        madePreferences = getSharedPreferences(madePreferencesName, Context.MODE_PRIVATE)
        if (madePreferences!!.contains(madeKey)) {
            madeIds = madePreferences!!.getString(madeKey, "")
        }

        // Update favorites and made list and set buttons highlighting
        wishlistState = 0
        // Resets both buttons to the inactive color before scanning, so only a matching block
        // turns them active.
        favorButton!!.setTextColor(ContextCompat.getColor(context!!, R.color.textBlue))
        if (wishlistIds != null) {
            for (i in 0 until wishlistIds!!.length / 6) {
                val favoriteId = wishlistIds!!.substring(6 * i, 6 * i + 6)
                if (favoriteId == recipeId) {
                    favorButton!!.setTextColor(ContextCompat.getColor(context!!, R.color.activeFavor))
                    wishlistState = 1
                }
            }
        }

        madeButton!!.setTextColor(ContextCompat.getColor(context!!, R.color.textBlue))
        madeState = 0
        if (madeIds != null) {
            for (i in 0 until madeIds!!.length / 6) {
                val madeSavedId = madeIds!!.substring(6 * i, 6 * i + 6)
                if (madeSavedId == recipeId) {
                    madeButton!!.setTextColor(ContextCompat.getColor(context!!, R.color.activeFavor))
                    madeState = 1
                }
            }
        }
    }

    private fun loadInterstitialRequest() {
        // Request new ad
        val adRequest = AdRequest.Builder().build()
        interstitialAd!!.loadAd(adRequest)
    }

    /**
     * Also creates the analytics instance, the root database reference and auth, which other
     * methods depend on.
     */
    private fun setupRatings() {
        // Obtain the FirebaseAnalytics instance
        analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString("full_text", "recipe screen")
        analytics!!.logEvent("recipe_screen", bundle)

        databaseRef = FirebaseDatabase.getInstance().reference
        // One node per recipe: a posts root named by a resource, then "user-posts", then recipeId.
        postsRef = databaseRef!!
                .child(getText(R.string.name_database_posts).toString())
                .child("user-posts").child(recipeId)
        postsRef!!.keepSynced(true)

        auth = FirebaseAuth.getInstance()

        // Get data from Firebase
        postsListener = postsRef!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val ratingBar: RatingBar = findViewById(R.id.ratingBar)
                val textKol: TextView = findViewById(R.id.textKol)
                val textMark: TextView = findViewById(R.id.textMark)

                // The display is reset to zero on each change, so an empty node shows "(0)" and a
                // rating of 0.
                textKol.text = "(0)"
                var ratingPer = 0f
                ratingBar.setStar(0f)
                textMark.text = "0"

                val kol = dataSnapshot.childrenCount.toInt()

                if (kol > 0) {
                    // Each child of the node is read from the value map as a post map with
                    // starCount, body, photoUser, uid and author fields.
                    val postValues: Collection<Any> = (dataSnapshot.value as Map<String, Any>?)!!.values
                    val posts = postValues.toTypedArray()

                    for (i in 0 until kol) {
                        val post = posts[i] as HashMap<String?, Any?>

                        // A post without starCount adds nothing to the sum but still counts in the
                        // divisor, e.g. 5 and a missing value give 2.5.
                        if (post["starCount"] != null) {
                            val numberStars = post["starCount"] as Long
                            ratingPer += numberStars.toFloat()
                        }

                        val reviewData = HashMap<String, Any>()
                        reviewData[textKey] = post["body"].toString()
                        reviewData[iconKey] = post["photoUser"].toString()
                        reviewData[idKey] = post["uid"].toString()
                        reviewData[nameKey] = post["author"].toString()
                        reviewData[starsKey] = post["starCount"].toString()
                        reviews.add(reviewData)
                    }

                    textKol.text = "($kol)"

                    // e.g. stars 5, 4 and 4 sum to 13, and 13 / 3 is about 4.333, which
                    // formatRating shows as 4.3 next to "(3)".
                    ratingPer /= kol
                    ratingBar.setStar(ratingPer)

                    val stars = formatRating(ratingPer, 1)

                    textMark.text = stars.toString()
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    private fun setupTabs() {
        // Set tab position 1
        var tabText = LayoutInflater.from(this).
        inflate(R.layout.custom_tab_recipe, null) as TextView
        // The first tab starts in the selected color text87 and the second in text30, matching the
        // pager's starting page.
        tabText.text = getText(R.string.textIngred)

        tabText.setTextColor(ContextCompat.getColor(context!!, R.color.text87))
        tabLayout!!.getTabAt(0)!!.customView = tabText

        // Set tab position 2
        tabText = LayoutInflater.from(this).
        inflate(R.layout.custom_tab_recipe, null) as TextView
        tabText.text = getText(R.string.textDirection)
        tabText.setTextColor(ContextCompat.getColor(context!!, R.color.text30))
        tabLayout!!.getTabAt(1)!!.customView = tabText


        // Shadow below add icon
        val shadowImage: View = findViewById(R.id.viewAddShadow)

        // Set listener to change color and corresponding button depending on chosen tab
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            // Unselected
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val tabView = tab.customView!!
                val textTab: TextView = tabView.findViewById(R.id.tab)
                textTab.setTextColor(ContextCompat.getColor(context!!, R.color.text30))
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val tabView = tab.customView!!
                val textTab: TextView = tabView.findViewById(R.id.tab)

                textTab.setTextColor(ContextCompat.getColor(context!!, R.color.text87))

                // Hide shadow and add button depending on tab
                if (tab.position == 1) {
                    // Moving to the directions tab remembers the add-all button's current
                    // visibility and then hides it with its shadow.
                    buttonVisibility = addAllButton!!.visibility
                    addAllButton!!.visibility = View.INVISIBLE
                    shadowImage.visibility = View.INVISIBLE
                }

                if (tab.position == 0) {
                    // Coming back to ingredients restores the visibility saved when leaving.
                    shadowImage.visibility = buttonVisibility
                    addAllButton!!.visibility = buttonVisibility
                }
            }

        })
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = ""
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        // The toolbar arrow goes through onBackPressed, so it also shows a loaded interstitial.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupViewPager(viewPager: ViewPager) {
        // Pages are added in order: ingredients at position 0 and directions at position 1,
        // matching the tab indices used in setupTabs.
        val adapter = TabsPagerAdapter(supportFragmentManager)
        val bundleOne: Bundle
        val bundleTwo: Bundle

        val fragmentOne: Fragment = IngredientsFragment()
        bundleOne = Bundle()
        bundleOne.putStringArrayList("inglist", ingredients)
        bundleOne.putString("title", title)
        fragmentOne.arguments = bundleOne
        adapter.addFragment(fragmentOne, "ONE")

        val fragmentTwo: Fragment = DirectionsFragment()
        bundleTwo = Bundle()
        bundleTwo.putStringArrayList("dirlist", directions)
        fragmentTwo.arguments = bundleTwo
        adapter.addFragment(fragmentTwo, "TWO")

        viewPager.adapter = adapter
    }

    private fun loadImage(id: String, image: ImageView) {
        // Make-up string for resource address
        var imageName = padId(id)

        // The address is two string resources, then "images/img", the padded id and ".jpg", so
        // recipe 42 ends in img000042.jpg; padId leaves an id that is already six characters
        // unchanged.
        val imageAddressFull = getText(R.string.url_for_recipes).toString() +
                getText(R.string.path_to_database) + "images/img" + imageName + ".jpg"

        // Shows a placeholder while loading, skips the fade, caches on disk and requests a 512 by
        // 512 size.
        Glide.with(this).load(imageAddressFull).apply(RequestOptions()
                .placeholder(R.drawable.empty_image).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(512, 512)).into(image)
    }

    private fun showToast(toastText: String) {
        // A short toast using the app's own layout instead of the default look.
        val myToast = Toast(context)
        val layoutInflater = LayoutInflater.from(context)
        val myView: View = layoutInflater.inflate(R.layout.toast_layout, null)
        val toastTextView: TextView = myView.findViewById(R.id.textToast)
        toastTextView.text = toastText
        myToast.view = myView
        myToast.duration = Toast.LENGTH_SHORT
        myToast.show()
    }

    /**
     * Prepends zeros until six characters, over at most five passes, so "7" becomes "000007"; a
     * value of six or more characters is returned unchanged.
     */
    fun padId(value: String): String {
        var idPadded = value
        for (i in 0..4) {
            if (idPadded.length < 6) {
                idPadded = "0$idPadded"
            }
        }
        return idPadded
    }

    fun formatRating(value: Float, digits: Int): BigDecimal {
        // Builds the BigDecimal from the float's decimal string and rounds half up, so 4.25f gives
        // 4.3 and 4f gives 4.0.
        return BigDecimal("" + value).setScale(digits, BigDecimal.ROUND_HALF_UP)
    }

    /**
     * The reward is stored as a millisecond timestamp string and stays active for one day, e.g. a
     * reward stored at T counts until T + 86,400,000.
     */
    private fun isRewardActive(): Boolean {
        val currentTime = System.currentTimeMillis()
        val sh = getSharedPreferences("reward", Context.MODE_PRIVATE) // get preferences for reward time
        var rewardTimeString = ""
        if (sh.contains("numbers")) {
            rewardTimeString = sh.getString("numbers", "")!!
        }
        // Stored strings of zero or one character mean no reward.
        if (rewardTimeString.length > 1) {
            val conditionTime = rewardTimeString.toLong() + TimeUnit.DAYS.toMillis(1)
            return currentTime < conditionTime
        }
        return false
    }

    /**
     * Keeps fragments and titles in two parallel lists; page i is the i-th fragment added.
     */
    inner class TabsPagerAdapter(manager: FragmentManager) :
            FragmentPagerAdapter(manager) {
        private val mFragmentList: MutableList<Fragment>
        private val titleList: MutableList<String>

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        override fun getPageTitle(i: Int): CharSequence {
            return titleList[i]
        }

        /**
         * Adds to both lists together so each fragment's index matches its title's.
         */
        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            titleList.add(title)
        }

        init {
            mFragmentList = ArrayList()
            titleList = ArrayList()
        }
    }
}
