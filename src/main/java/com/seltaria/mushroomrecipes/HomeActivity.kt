/*
 * Runs the app's main screen: a three-page pager (home, favorites, shopping list), a side drawer,
 * a banner ad and the ways to remove ads. onCreate loads the shared recipe list, reads the premium
 * flag, starts the billing connection and the banner, then builds the toolbar, the tabs and the
 * drawer, with each step using views made by the one before. Ad state is shared across callbacks
 * through adShow, adHeight and two preference files: a purchase writes a flag under adsKey, and a
 * rewarded video writes a timestamp that counts as premium for one day. Tab selection decides
 * whether the banner and the toolbar's search and share items show. The sign-in state listener is
 * attached in onStart and removed in onStop, and it fills the drawer header.
 */
package com.seltaria.mushroomrecipes

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem

import de.hdodenhof.circleimageview.CircleImageView
import hotchemi.android.rate.AppRate

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Implements the rewarded video listener itself, so the rewarded ad instance created in onCreate
 * reports load and reward events straight to the overrides below.
 */
class HomeActivity: AppCompatActivity(), RewardedVideoAdListener {

    /**
     * Preferences file named by premiumPrefsName; holds the ad-removal flag under adsKey, which
     * disableAds and both purchase checks write and isPremium reads.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Preferences file named by rewardPrefsName, reopened on each reward check or grant; stores
     * the millisecond time of the last rewarded video under rewardTimeKey.
     */
    private var rewardPrefs: SharedPreferences? = null

    private var billingClient: BillingClient? = null
    private var purchases: List<Purchase>? = null

    private var drawer: Drawer? = null
    /**
     * Mirrors whether onAuthStateChanged last saw a signed-in user.
     */
    private var loggedIn: Boolean = false
    private var adView: AdView? = null
    /**
     * Banner height in pixels, measured in setupAdView; it becomes the tab bar's bottom margin so
     * the tabs sit above the banner while it shows.
     */
    private var adHeight: Int = 0
    /**
     * Views from the drawer header, looked up in onCreate after setupDrawer builds the drawer;
     * onAuthStateChanged fills them, so they must be set before onStart attaches the auth
     * listener.
     */
    private var nameView: TextView? = null
    private var avatarView: CircleImageView? = null
    private var profileLayout: RelativeLayout? = null

    private var rewardedAd: RewardedVideoAd? = null

    /**
     * Set to this activity in onCreate; the Glide, toast and dialog calls use it.
     */
    private var context: Context? = null
    private val premiumPrefsName = "premium"
    private val adsKey = "numbers"
    /**
     * Filled by the callback in loadSkuDetails, keyed by sku; purchaseSku only starts a purchase
     * for a sku already in this map.
     */
    private val skuDetailsMap = HashMap<String, SkuDetails>()

    /**
     * Becomes true once the banner loads and is cleared when ads are removed or a load fails with
     * no fill or an internal error; it guards every place that shows the banner or lifts the tabs
     * for it.
     */
    private var adShow: Boolean = false
    /**
     * Options menu kept from onCreateOptionsMenu; it stays null until the menu is created, which
     * is why the tab handlers check it before hiding or showing items 0 and 1.
     */
    private var menu: Menu? = null

    private var toolbarBack: Toolbar? = null
    private var deleteButton: Button? = null
    private var editIcon: ImageView? = null
    /**
     * Set when the activity opens with the favorites or shopping cart action, so the banner, which
     * those tabs show, appears as soon as it finishes loading.
     */
    private var addsStart: Boolean = false
    /**
     * Time of the last back press, which onBackPressed uses to detect a second press within the
     * window.
     */
    private var lastBackPressTime = 0L

    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Product id of the single in-app item, ad removal, used by the details query, the purchase
     * flow and the owned-purchase checks.
     */
    private val noAdsSku = "no_ads_app"

   /**
    * Built in setupGoogleSignIn, connected in onStart and disconnected in onStop.
    */
   private var googleSignInClient: GoogleApiClient?= null
   private var firebaseAuth: FirebaseAuth?= null
   /**
    * Created in setupGoogleSignIn and attached only while the activity is started, between onStart
    * and onStop.
    */
   private var authListener: FirebaseAuth.AuthStateListener?= null

    private var toolbar: Toolbar? = null
    private var tabLayout: TabLayout? = null

    private val rewardPrefsName = "reward"
    /**
     * Same key text as adsKey, but it is stored in a different preferences file, so the two values
     * do not overwrite each other.
     */
    private val rewardTimeKey = "numbers"

    /**
     * The shopping tab starts with the back toolbar and delete button hidden until the favorites
     * tab records the real state.
     */
    private var backToolbarVisibility = View.INVISIBLE

    /**
     * Intent actions that open the activity directly on the favorites tab (index 1) or the
     * shopping list tab (index 2).
     */
    private val favorites = "favorites"
    private val shoppingCart = "shoppingCart"

    /**
     * Pager adapter that keeps fragments and titles in two parallel lists; addFragment appends to
     * both, so one position indexes the matching pair.
     */
    inner class TabAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

        private val fragments: ArrayList<Fragment> = ArrayList()
        private val titles = ArrayList<String>()

        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * Returns the stored instance rather than creating a new one; any position outside 0 until
         * getCount throws IndexOutOfBoundsException.
         */
        override fun getItem(position: Int): Fragment {
            return fragments[position];
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position];
        }

        fun addFragment(fragment: Fragment, title: String){
            fragments.add(fragment)
            titles.add(title)
        }
    }

    /**
     * The recipe list lives on the class rather than on an instance; onCreate replaces it on every
     * creation and openRecipe indexes into it.
     */
    companion object {

        @JvmField var recipes = ArrayList<Recipe>()

        fun setRecipes(values: ArrayList<Recipe>){
            recipes = values
        }

        fun getRecipes():ArrayList<Recipe>{
            return recipes
        }

    }

    /**
     * Order matters here: prefs must be set before setupAdView because isPremium reads it, the
     * toolbar must exist before setupDrawer hands it to the drawer builder, and the pager must be
     * attached to the tabs before setupTabIcons looks tabs up by index.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // The ads SDK is initialized before the banner or the rewarded ad is requested below.
        MobileAds.initialize(this, getString(R.string.ads_app_id))
        MobileAds.setAppVolume(0.5f)
        context = this
        val language = Locale.getDefault().language
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Replaces the shared recipe list that openRecipe indexes into.
        recipes= RecipeLoader(context!!).loadRecipes()
        prefs = getSharedPreferences(premiumPrefsName, Context.MODE_PRIVATE)

       // Starts the asynchronous billing connection; its success callback loads product details
       // and checks owned purchases, and either step can turn ads off.
       setupBilling()
       // The banner is hidden in every case and is requested only when isPremium is false.
       setupAdView()

       toolbarBack = findViewById(R.id.toolbarBack)

       deleteButton = findViewById(R.id.buttonDel)

        // The rewarded ad reports to this activity's listener overrides; a load started by
        // showRewardAd ends in onRewardedVideoAdLoaded, which shows the video.
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this)
        rewardedAd!!.setRewardedVideoAdListener(this)

        setupToolbar()

        val viewPager: ViewPager = findViewById(R.id.viewpager)
        tabLayout = findViewById(R.id.tabs)

        // The adapter must be set before setupWithViewPager creates one tab per page, because
        // setupTabIcons relies on those three tabs existing.
        setupViewPager(viewPager)
        tabLayout!!.setupWithViewPager(viewPager)

        setupTabIcons()

        setupDrawer()

        // The header layout exists only after setupDrawer has built the drawer.
        val headerView = drawer!!.getHeader()
        nameView = headerView.findViewById(R.id.textName)
        avatarView = headerView.findViewById(R.id.imageUser)
        profileLayout = headerView.findViewById(R.id.layout)
        editIcon = headerView.findViewById(R.id.iconEdit)

        setupRateDialog()
        setupGoogleSignIn()

        // Selecting tab 1 or 2 here fires onTabSelected, which calls updateAdVisibility; if the
        // banner has not loaded yet, addsStart lets onAdLoaded show it later.
        if (favorites == intent.action) {
            addsStart = true
            tabLayout!!.getTabAt(1)!!.select()
        }else if (shoppingCart == intent.action) {
            addsStart = true
            tabLayout!!.getTabAt(2)!!.select()
        }
    }

    /**
     * The listener only records readiness in adShow and leaves tabs 1 and 2 to reveal the banner,
     * except when addsStart asks for it as soon as it loads.
     */
    private fun setupAdView() {
        adView = findViewById(R.id.adView)

        adView!!.visibility = View.INVISIBLE
        if (!isPremium()) {
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)
            // The height comes from the requested ad size, so it is known before the ad loads.
            adHeight = adView!!.adSize.getHeightInPixels(context)
            adView!!.adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {

                    // Only these two error codes clear adShow; any other code leaves it unchanged.
                    when (errorCode) {
                        AdRequest.ERROR_CODE_NO_FILL -> {
                            adShow = false
                        }
                        AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                            adShow = false
                        }
                    }
                }

                override fun onAdLoaded() {

                    adShow = true
                    // Reveals the banner at once only for launches that went straight to favorites
                    // or the shopping list, and only once, because addsStart is then cleared.
                    if (adView!!.visibility == View.INVISIBLE && addsStart) {
                        addsStart = false
                        updateAdVisibility()
                    }

                }
            }
        }
    }

    /**
     * Parses the id as a decimal integer, so a non-numeric id throws NumberFormatException; the
     * resulting index must lie within recipes.
     */
    fun openRecipe(recipeId: String) {
        val intent = Intent(this, RecipeActivity::class.java)
        val mRecipe = ArrayList<Recipe>()
        val idInt = Integer.parseInt(recipeId)
        val language = Locale.getDefault().language
        // recipe ids of the other languages are offset by 500000
            var idForRecipe = idInt
        // For uk, ru, kk, az and be the id is the index itself, and any other language subtracts
        // 500000. For example, id "500012" on an English device reads recipes[12], and id "12" on
        // a Russian device also reads recipes[12].
        when (language) {
            "uk" -> idForRecipe = idInt
            "ru" -> idForRecipe = idInt
            "kk" -> idForRecipe = idInt
            "az" -> idForRecipe = idInt
            "be" -> idForRecipe = idInt
            else -> {
               idForRecipe = idInt - 500000

            }
        }

        mRecipe.add(recipes[idForRecipe])
        // The recipe is sent as a one-element list in the numRecipe extra.
        intent.putExtra("numRecipe", mRecipe)

        startActivity(intent)

    }

    /**
     * The title starts empty; the tab handlers set the favorites or shopping list title, and
     * resetHomeTab clears it again.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbar!!.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar!!.setTitle("")
        toolbar!!.setTitleTextColor(Color.BLACK)
        setSupportActionBar(toolbar)

    }

    /**
     * Page order fixes the tab indexes used everywhere else: 0 is home, 1 is favorites and 2 is
     * the shopping list. Each tab then gets a custom image view in setupTabIcons.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = TabAdapter(supportFragmentManager)
        adapter.addFragment(HomeFragment(), "ONE")
        adapter.addFragment(FavoriteFragment(), "Three")
        adapter.addFragment(ShoppingListFragment(), "Four")
        viewPager.adapter = adapter
    }

    /**
     * Gives each tab an image view whose icon is set as the Glide placeholder; the three calls
     * differ only in that drawable. Tab 0 starts with the filled home icon because it is selected
     * first, and tabs 1 and 2 start with outline icons.
     */
    private fun setupTabIcons() {

        val tabOne = LayoutInflater.from(this).inflate(R.layout.custom_tab, null) as ImageView
        Glide.with(context!!)
            .load("1")
            .apply(RequestOptions()
                .fitCenter()
                .placeholder(R.drawable.ic_home_black_24dp)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(tabOne)
        tabLayout!!.getTabAt(0)!!.setCustomView(tabOne)

        val tabTwo = LayoutInflater.from(this).inflate(R.layout.custom_tab, null) as ImageView
        Glide.with(context!!)
            .load("1")
            .apply(RequestOptions()
                .placeholder(R.drawable.ic_heart_outline_black_24dp)
                .dontAnimate()
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(tabTwo)
        tabLayout!!.getTabAt(1)!!.setCustomView(tabTwo)

        val tabThree = LayoutInflater.from(this).inflate(R.layout.custom_tab, null) as ImageView
        Glide.with(context!!)
            .load("1")
            .apply(RequestOptions()
                .fitCenter()
                .placeholder(R.drawable.ic_cart_outline_black_24dp)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(tabThree)
        tabLayout!!.getTabAt(2)!!.setCustomView(tabThree)

        // Unselecting a tab switches its icon to the outline form and selecting switches it to the
        // filled form; selecting also sets the title, banner, menu and back-toolbar state for the
        // new tab.
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val tabNum = tab.position
                var im: ImageView?
                when (tabNum) {
                    0 -> {
                        im = (tab.customView as ImageView?)
                        if (im != null) {

                            Glide.with(context!!)
                                .load("1")
                                .apply(RequestOptions()
                                    .fitCenter()
                                    .placeholder(R.drawable.ic_home_outline_black_24dp)
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                                .into(im)
                        }
                    }
                    1 -> {
                        im = (tab.customView as ImageView?)
                        if (im != null) {
                            Glide.with(context!!)
                                .load("1")
                                .apply(RequestOptions()
                                    .fitCenter()
                                    .placeholder(R.drawable.ic_heart_outline_black_24dp)
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                                .into(im)
                        }
                    }
                    2 -> {
                        im = (tab.customView as ImageView?)
                        if (im != null) {
                            Glide.with(context!!)
                                .load("1")
                                .apply(RequestOptions()
                                    .fitCenter()
                                    .placeholder(R.drawable.ic_cart_outline_black_24dp)
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                                .into(im)
                        }
                    }
                    else -> return
                }
                // Puts back the same view that was loaded into, so the tab keeps its custom view;
                // positions outside 0 to 2 return before reaching this.
                tab.setCustomView(im)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val tabNum = tab.position
                var im: ImageView?
                when (tabNum) {
                    0 -> {
                        // Home hides the banner and brings back the menu items through
                        // resetHomeTab; the saved back-toolbar state is reset to hidden for the
                        // next visit to the shopping list.
                        resetHomeTab(tab)
                        backToolbarVisibility = View.INVISIBLE

                    }
                    1 -> {
                        // Favorites and the shopping list both show the banner if it has loaded,
                        // and both hide the search and share items.
                        updateAdVisibility()
                        toolbar!!.setTitle(getString(R.string.textFavorites))

                        im = (tab.customView as ImageView?)
                        if (im != null) {
                            Glide.with(context!!)
                                .load("1")
                                .apply(RequestOptions()
                                    .fitCenter()
                                    .placeholder(R.drawable.ic_heart_black_24dp)
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                                .into(im)
                        }
                        tab.setCustomView(im)
                        // remembers the back toolbar's visibility to restore it on the shopping list tab
                        backToolbarVisibility = toolbarBack!!.visibility
                        // The back toolbar and delete button are hidden on favorites, while their
                        // previous state stays saved in backToolbarVisibility.
                        if (toolbarBack!!.visibility == View.VISIBLE) {
                            toolbarBack!!.visibility = View.INVISIBLE
                            deleteButton!!.visibility = View.INVISIBLE
                        }
                    }
                    2 -> {
                        updateAdVisibility()

                        im = (tab.customView as ImageView?)
                        if (im != null) {
                            Glide.with(context!!)
                                .load("1")
                                .apply(RequestOptions()
                                    .fitCenter()
                                    .placeholder(R.drawable.ic_cart_black_24dp)
                                    .dontAnimate()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                                .into(im)

                        }
                        tab.setCustomView(im)
                        toolbar!!.setTitle(getString(R.string.shoppingList))
                        // Restores the state saved when favorites was last selected, or INVISIBLE
                        // after a visit to home or on first use.
                        toolbarBack!!.visibility = backToolbarVisibility
                        deleteButton!!.visibility = backToolbarVisibility
                    }
                }


            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    /**
     * Shows the banner only when adShow is true, and then lifts the tab bar by a bottom margin of
     * adHeight so the banner does not cover it. The menu items are hidden whether or not an ad
     * shows; item 0 is search and item 1 is share, as set in onCreateOptionsMenu.
     */
    private fun updateAdVisibility() {
        if (adShow) {
            adView!!.visibility = View.VISIBLE

            val params = tabLayout!!.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(0, 0, 0, adHeight)
            tabLayout!!.layoutParams = params
        }

        if(menu != null) {
            menu!!.getItem(0).isVisible = false
            menu!!.getItem(1).isVisible = false
        }
    }

    /**
     * Undoes updateAdVisibility for the home tab: the banner is hidden, the tab margin goes back
     * to 0 if it had been raised, search and share become visible again and the title is cleared.
     */
    private fun resetHomeTab(tab: TabLayout.Tab) {

        var im: ImageView?

        im = (tab.customView as ImageView?)
        if (im != null) {
            Glide.with(context!!)
                .load("1")
                .apply(RequestOptions()
                    .fitCenter()
                    .placeholder(R.drawable.ic_home_black_24dp)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(im)

        }
        tab.setCustomView(im)
        // The banner is hidden here even when it has loaded; adShow stays true so the other tabs
        // can show it again.
        adView!!.visibility = View.INVISIBLE
        if (adShow) {
            val params = tabLayout!!.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            tabLayout!!.layoutParams = params
        }
        if(menu != null) {
            menu!!.getItem(0).isVisible = true
            menu!!.getItem(1).isVisible = true
        }
        toolbar!!.setTitle("")
    }

    /**
     * Builds a plain-text share made of the invitation message followed by the store page link for
     * this package; on API 16 and later an HTML version of the same text is added.
     */
    private fun shareApp() {
        val share = Intent().also { intent ->
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            val text = (getText(R.string.invitation_message)).toString() + "\n\n"
            intent.putExtra(
                Intent.EXTRA_TEXT, text + "http://play.google.com/store/apps/details?id=" +
                    packageName
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                intent.putExtra(
                    Intent.EXTRA_HTML_TEXT, Html.fromHtml(
                        "<p><b>" + text + "</b></p>" +
                            "<a>" + " http://play.google.com/store/apps/details?id=" +
                            packageName + "</a>"
                    )
                )
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name_second))
        }
        try {

            // The share event is logged to analytics before the chooser opens, so it is counted
            // even if the user then cancels.
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "share_app")
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app")
            mFirebaseAnalytics!!.logEvent("share_app", params)

            startActivity(Intent.createChooser(share, getText(R.string.invitation_title)))
        } catch (e: ActivityNotFoundException) {
            showToast(getText(R.string.textShareError) as String)
        }

    }

    /**
     * ACTION_SENDTO with a mailto: URI is handled by email apps; the recipient and the app name as
     * subject are prefilled.
     */
    private fun sendEmail() {
        val send = Intent(Intent.ACTION_SENDTO).also { intent ->
            intent.type = "text/plain"
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("contact@mail.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.app_name_second))
        }

        try {
            startActivity(Intent.createChooser(send, getText(R.string.sendMail)))
        } catch (e: ActivityNotFoundException) {
            showToast("There are no email clients installed.")
        }
    }

    /**
     * Every purchase change reaches onPurchasesUpdated through this listener; product details and
     * owned purchases are queried only after the connection reports OK.
     */
    private fun setupBilling(){
        val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult: BillingResult, list: List<Purchase>? ->
                onPurchasesUpdated(billingResult, list)
            }
        billingClient = BillingClient.newBuilder(this).
            setListener(purchasesUpdatedListener).enablePendingPurchases().build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {

            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    loadSkuDetails()
                    checkPurchases()
                }

            }
        })
    }

    /**
     * Asynchronously queries the details of the single in-app product; on an OK result each
     * returned entry is stored in skuDetailsMap by sku, replacing any older entry. Until this
     * callback runs, purchaseSku has nothing to launch.
     */
    fun loadSkuDetails(){

        val skuList = ArrayList<String>()
        skuList.add(noAdsSku)

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient!!.querySkuDetailsAsync(params.build())
        { billingResult, skuDetailsList ->

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                for (skuDetails in skuDetailsList!!) {
                    skuDetailsMap.put(skuDetails.sku, skuDetails)

                }
            }
        }
    }

    /**
     * Opens the store's purchase screen only when details for the sku have been loaded, and
     * otherwise does nothing; the outcome arrives later in onPurchasesUpdated.
     */
    private fun purchaseSku(value: String){

        var params: BillingFlowParams
        if(skuDetailsMap[value] != null){
            params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsMap[value]!!).build()
            billingClient!!.launchBillingFlow(this, params)
        }
    }

    /**
     * Acts only on an OK result with a non-null list. Each purchase goes to handlePurchase for
     * acknowledgement; then any purchase whose first sku equals noAdsSku turns ads off, and if
     * none matches, the flag under adsKey is cleared. For example, a list with one no_ads_app
     * purchase calls disableAds once, while an empty list only writes the cleared flag.
     */
    private fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases != null
        ) {
            // Product details are refreshed in the background after each successful update.
            loadSkuDetails()
            for (purchase in purchases) {

                handlePurchase(purchase)
            }
            this.purchases = purchases

            var checked = false
            for (i in 0..purchases.count()-1) {

                // Only the first sku of each purchase is compared.
                val sku = purchases[i].skus[0]

                if (TextUtils.equals(noAdsSku, sku.toString())){
                    disableAds()
                    checked = true
                }
            }
            if(!checked) {
                val editor = prefs!!.edit()
                editor.putString(adsKey, "")
                editor.apply()
            }
        }
    }

    /**
     * Acknowledges purchases that are in the PURCHASED state and not yet acknowledged; pending or
     * already acknowledged purchases are left alone.
     */
    fun handlePurchase(purchase: Purchase) {

        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {

            if (!purchase.isAcknowledged) {

                val acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                // the acknowledgement result is not used
                billingClient!!.acknowledgePurchase(acknowledgeParams) { }
            }
        }
    }

    /**
     * Makes the same decision as onPurchasesUpdated, but from the in-app purchases that
     * queryPurchases returns: an owned noAdsSku removes ads, and otherwise the stored flag is
     * cleared.
     */
    private fun checkPurchases(){
        val result = billingClient!!.queryPurchases(BillingClient.SkuType.INAPP)

        var checked = false
        for (i in 0..result.purchasesList!!.count()-1) {
            val sku = result.purchasesList!![i].skus[0]

            if (TextUtils.equals(noAdsSku, sku)){
                disableAds()
                checked = true
            }
        }
        if(!checked) {
            val editor = prefs!!.edit()
            editor.putString(adsKey, "")
            editor.apply()
        }
    }

    /**
     * Saves the premium flag, then removes the banner for this session: it is set to GONE and
     * destroyed, the tab margin is reset to 0, and adShow is cleared so no tab brings it back.
     */
    private fun disableAds(){

        val editor = prefs!!.edit()
        editor.putString(adsKey, "1")
        editor.apply()
        adView!!.visibility = View.GONE
        adView!!.destroy()
        val params = tabLayout!!.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(0, 0, 0, 0)
        tabLayout!!.layoutParams = params
        adShow = false

    }

    /**
     * Premium means a non-empty value under adsKey or, failing that, an active reward. For
     * example, a stored "1" returns true at once, while an empty or missing value returns true
     * only if a rewarded video was watched less than a day ago.
     */
    private fun isPremium(): Boolean {
        var urlKey: String? = ""
        if(prefs!!.contains(adsKey)){
            urlKey = prefs!!.getString(adsKey, "")
        }

        if (urlKey != null && urlKey.isEmpty()) {
            if(isRewardActive()){

                urlKey = "1"
            }
        }

        return (urlKey!!.isNotEmpty())
    }

    /**
     * Opens the reward preferences and reads the stored time; a value of one character or fewer
     * counts as no reward. Otherwise the reward stays active while less than a full day has
     * passed: with a stored time of 1000 and a current time of 1000 + 86400000, the difference
     * equals one day and the result is false.
     */
    private fun isRewardActive(): Boolean {

        val current = System.currentTimeMillis()
        rewardPrefs = getSharedPreferences(rewardPrefsName, Context.MODE_PRIVATE)
        var rewardTime: String? = ""
        if(rewardPrefs!!.contains(rewardTimeKey)){
            rewardTime = rewardPrefs!!.getString(rewardTimeKey, "")
        }
        if (rewardTime!!.length > 1) {
            val difference = current - rewardTime.toLong()
            if (difference >= TimeUnit.DAYS.toMillis(1)) {
                return false
            }
        } else {
            return false
        }
        return true
    }

    /**
     * Builds the drawer on the toolbar with the header layout and five non-selectable items; the
     * click handler maps positions 1 to 5 to those items in the order they are added.
     */
    private fun setupDrawer() {

        val typeface = ResourcesCompat.getFont(context!!, R.font.open_sans)

        val builder = DrawerBuilder()
        builder.withActivity(this)
        builder.withToolbar(toolbar!!)
        builder.withSelectedItemByPosition(-1)
        builder.withTranslucentStatusBar(true)
        builder.withHeaderDivider(false)
        builder.withHeader(R.layout.navbar_header)
        builder.withSelectedItem(-1L)
        builder.addDrawerItems(
            PrimaryDrawerItem().apply {
                withName(R.string.textSendRecipe)
                withTypeface(typeface)
                withIcon(R.drawable.ic_write_recipe)
                withTextColor(ContextCompat.getColor(this@HomeActivity, R.color.text87))
                withSelectable(false)
            },
            PrimaryDrawerItem().apply {
                withName(R.string.buyNoAds)
                withTypeface(typeface)
                withIcon(R.drawable.ic_off_ads)
                withTextColor(ContextCompat.getColor(this@HomeActivity, R.color.text87))
                withSelectable(false)
            },
            PrimaryDrawerItem().apply {
                withName(R.string.rate_app)
                withTypeface(typeface)
                withIcon(R.drawable.ic_rate_app)
                withTextColor(ContextCompat.getColor(this@HomeActivity, R.color.text87))
                withSelectable(false)

            },
            PrimaryDrawerItem().apply {
                withName(R.string.other_app)
                withTypeface(typeface)
                withIcon(R.drawable.ic_other_apps)
                withTextColor(ContextCompat.getColor(this@HomeActivity, R.color.text87))
                withSelectable(false)

            },
            PrimaryDrawerItem().apply {
                withName(R.string.writeToUs)
                withTypeface(typeface)
                withIcon(R.drawable.ic_contact_us)
                withTextColor(ContextCompat.getColor(this@HomeActivity, R.color.text87))
                withSelectable(false)

            }
        )
        // Every action except sending a recipe first checks for an active network, and shows the
        // no-connection toast instead when there is none.
        builder.withOnDrawerItemClickListener { view, position, drawerItem ->

            when (position) {
                1 -> {
                    val sendRecipeIntent = Intent(this@HomeActivity, SendRecipeActivity::class.java)
                    startActivity(sendRecipeIntent)
                }
                2 -> {
                    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork = connectivityManager.activeNetworkInfo
                    val isConnected = activeNetwork != null && activeNetwork.isConnected

                    if(isConnected) {
                        showNoAdsDialog()
                    }else {
                        showToast(getText(R.string.noInternetConnection) as String)
                    }

                }
                3 -> {
                    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork = connectivityManager.activeNetworkInfo
                    val isConnected = activeNetwork != null && activeNetwork.isConnected

                    if(isConnected) {
                        val appPackageName = packageName
                        // Tries the store app's market: URI first and falls back to the web store
                        // page when no activity handles it.
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)))
                        } catch (e: ActivityNotFoundException) {
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)))
                        }
                    }else {
                        showToast(getText(R.string.noInternetConnection) as String)
                    }
                }
                4 -> {
                    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork = connectivityManager.activeNetworkInfo
                    val isConnected = activeNetwork != null && activeNetwork.isConnected

                    if(isConnected) {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pub:SampleApps")))
                        } catch (e: ActivityNotFoundException) {
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/search?q=pub:SampleApps")))
                        }
                    }else {
                        showToast(getText(R.string.noInternetConnection) as String)
                    }

                }
                5 ->{
                    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetwork = connectivityManager.activeNetworkInfo
                    val isConnected = activeNetwork != null && activeNetwork.isConnected

                    if(isConnected) {
                        sendEmail()
                    }else {
                        showToast(getText(R.string.noInternetConnection) as String)
                    }
                }
            }
            false
        }
        drawer = builder.build()

        // Replaces the up arrow with a menu icon on the action bar set up in setupToolbar.
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    }

    /**
     * Offers two ways to remove ads: the purchase radio button starts the purchase, and the other
     * choice loads a rewarded video unless a reward is still active. The dialog closes after OK on
     * either path.
     */
    private fun showNoAdsDialog(){
        val dialog = Dialog(context!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawableResource(R.drawable.transparent)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_no_ads)
        dialog.setCancelable(true)

        val buttonCancel = dialog.findViewById<Button>(R.id.buttonCancel)
        val buttonOk = dialog.findViewById<Button>(R.id.buttonOk)
        val textTitle = dialog.findViewById<TextView>(R.id.textTitle)
        val buttonChoosed = dialog.findViewById<RadioButton>(R.id.radioChoosed)
        val buttonAll = dialog.findViewById<RadioButton>(R.id.radioAll)
        textTitle.text = getText(R.string.dialogTitleAds)
        buttonChoosed.text = getText(R.string.checkPremium)
        buttonAll.text = getText(R.string.checkWatch)

        buttonCancel.setOnClickListener {
            dialog.dismiss()
        }
        buttonOk.setOnClickListener {
            // Any state other than radioChoosed being checked, including neither button checked,
            // takes the reward path.
            if (buttonChoosed.isChecked){

                purchaseSku(noAdsSku)
            }else {
                if(!isRewardActive()){
                    showRewardAd()
                }else {
                    showToast(getText(R.string.alreadyHaveNoAds) as String)
                }
            }
            dialog.dismiss()
        }

        dialog.show()

    }

    /**
     * Sets the rating prompt's conditions (at least 2 days installed, 5 launches, a 2-day remind
     * interval) and its button texts; monitor records this launch. The prompt itself is requested
     * only from onBackPressed.
     */
    private fun setupRateDialog(){

        val config = AppRate.with(this)
        config.setInstallDays(2)
        config.setLaunchTimes(5)
        config.setRemindInterval(2)
        config.setShowLaterButton(true)
        config.setDebug(false)

        config.setCancelable(false)
        config.setTextRateNow(R.string.rateNow)
        config.setTextLater(R.string.rateLater)
        config.setTextNever(R.string.rateNever)

        config.setOnClickButtonListener { which: Int ->
            Log.d(HomeActivity::class.java.name, Integer.toString(which))
        }
        config.monitor()
    }

    /**
     * Builds the sign-in client, which asks for an ID token for the configured web client and for
     * the email, and creates the auth listener; neither is active until onStart connects the
     * client and attaches the listener.
     */
    private fun setupGoogleSignIn(){

       val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        val builder = GoogleApiClient.Builder(this)
        builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        googleSignInClient = builder.build()

        // Initialize Firebase Auth
        firebaseAuth = FirebaseAuth.getInstance()
        authListener = FirebaseAuth.AuthStateListener { firebaseAuth: FirebaseAuth ->
            onAuthStateChanged(firebaseAuth)
        }
    }

    /**
     * Switches the drawer header between a signed-in and a signed-out form. When signed in, the
     * avatar, name and edit icon show, and a header tap opens the account screen. When signed out,
     * the edit icon and avatar are hidden, a create-account prompt shows, and a tap opens
     * registration. Both taps need a network.
     */
    private fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        val user = firebaseAuth.currentUser
        if (user != null) {
            loggedIn = true
            avatarView!!.visibility = View.VISIBLE
            profileLayout!!.setOnClickListener {
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = connectivityManager.activeNetworkInfo
                val isConnected = activeNetwork != null && activeNetwork.isConnected

                if(isConnected){
                    val  changeProfile = Intent(this, AccountActivity::class.java)
                    startActivity(changeProfile)
                }else{
                    showToast(getText(R.string.noInternetConnection) as String)
                }
            }
            // Images are loaded only while the activity is neither finishing nor destroyed.
            if(isActivityAlive(context)) {
                // A string template turns a null photoUrl into the text "null", which has four
                // characters, so a missing photo fails this length check and takes the else
                // branch.
                if("${user.photoUrl}".length > 5){

                    Glide.with(context!!)
                        .load("${user.photoUrl}")
                        .apply(RequestOptions()
                            .placeholder(R.drawable.empty_avatar)
                            .centerCrop()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(avatarView!!)
                }else {
                    Glide.with(context!!)
                        .load("ff")
                        .apply(RequestOptions()
                            .placeholder(R.drawable.empty_avatar)
                            .centerCrop()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(avatarView!!)
                }
            }

            nameView!!.text = user.displayName
            nameView!!.setTextColor(ContextCompat.getColor(this, R.color.text87))
            editIcon!!.visibility = View.VISIBLE


        } else {

            editIcon!!.visibility = View.GONE
            loggedIn = false
            profileLayout!!.setOnClickListener {

                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = connectivityManager.activeNetworkInfo
                val isConnected = activeNetwork != null && activeNetwork.isConnected

                if(isConnected){
                    val registerIntent = Intent(this, RegistrationActivity::class.java)
                    startActivity(registerIntent)
                }else{
                    showToast(getText(R.string.noInternetConnection) as String)
                }
            }

            nameView!!.text = getText(R.string.textCreatAccount)
            nameView!!.setTextColor(ContextCompat.getColor(this, R.color.colorTextSecondary))
            avatarView!!.visibility = View.INVISIBLE

        }
    }

    override fun onRewardedVideoAdOpened() {

    }

    override fun onRewardedVideoStarted() {

    }

    /**
     * Shows the rewarded video as soon as a load started by showRewardAd completes.
     */
    override fun onRewardedVideoAdLoaded() {
        rewardedAd!!.show()
    }

    override fun onRewardedVideoAdClosed() {

    }

    /**
     * Grants a day without ads only for the reward types coins and reward: the current time is
     * saved for isRewardActive, the banner is hidden and destroyed, the tab margin is reset and
     * adShow is cleared. Any other reward type changes nothing.
     */
    override fun onRewarded(reward: RewardItem) {
        if(reward.type == "coins" || reward.type == "reward"){
            val current = System.currentTimeMillis()
            rewardPrefs = getSharedPreferences(rewardPrefsName, Context.MODE_PRIVATE)
            val editor = rewardPrefs!!.edit()
            editor.putString(rewardTimeKey, current.toString())
            editor.apply()

            adView!!.visibility = View.INVISIBLE
            adView!!.destroy()
            val params = tabLayout!!.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(0, 0, 0, 0)
            tabLayout!!.layoutParams = params
            adShow = false
            showToast(getString(R.string.adsOff))
        }
    }



    override fun onRewardedVideoAdLeftApplication() {

    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {

    }

    override fun onRewardedVideoCompleted() {

    }

    /**
     * Starts loading with the ad unit from resources; display happens later in
     * onRewardedVideoAdLoaded, and the failure override is empty.
     */
    private fun showRewardAd(){

        rewardedAd!!.loadAd(
            getText(R.string.reward_ad).toString(),
            AdRequest.Builder().build()
        )
    }

    /**
     * Builds a short toast from the custom toast layout, with the text placed in its textToast
     * view.
     */
    private fun showToast(value: String) {
        val toast = Toast(context)
        val layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null)

        val text: TextView = layout.findViewById(R.id.textToast)

        text.text = value

        toast.setView(layout)
        toast.setDuration(Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Opens the recipe list for the given category number, passed as the numCategory extra.
     */
    fun openCategory(value: Int) {
        val intent = Intent(context, RecipesListActivity::class.java)
        intent.putExtra("numCategory", value)
        startActivity(intent)
    }

    /**
     * A null context is never alive. For an activity on API 17 and later, alive means neither
     * destroyed nor finishing; on older versions, and for any context that is not an activity, the
     * result is true.
     */
    private fun isActivityAlive(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        if (context is Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return !context.isDestroyed && !context.isFinishing
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.share_search, menu)
        // Item 1 shares the app and item 0 opens search; both listeners return false. The menu is
        // kept so the tab handlers can hide or show these two items.
        menu.getItem(1).setOnMenuItemClickListener {
            shareApp()
            false
        }

        menu.getItem(0).setOnMenuItemClickListener {
            openSearch()
            false
        }
        this.menu = menu
        return true
    }

    private fun openSearch() {
        val intent = Intent(this, FindActivity::class.java)
        startActivity(intent)
    }

    /**
     * Ends the billing connection and destroys the banner before the activity itself is destroyed.
     */
    override fun onDestroy() {
        if (billingClient != null) {
            billingClient!!.endConnection()
        }
        if (adView != null) {
            adView!!.destroy()
        }

        super.onDestroy()
    }

    /**
     * The banner is paused before the activity pauses and resumed after it resumes.
     */
    override fun onPause() {
        if(adView != null){
            adView!!.pause()
        }
        super.onPause()

    }

    override fun onResume() {
        super.onResume()
        if(adView != null){
            adView!!.resume()
        }
    }

    /**
     * Connects sign-in and attaches the auth listener while the activity is started; the listener
     * then runs onAuthStateChanged, which fills the drawer header.
     */
    override fun onStart() {
        super.onStart()
        if (googleSignInClient != null) {
            googleSignInClient!!.connect()
        }
        if (firebaseAuth != null) {
         firebaseAuth!!.addAuthStateListener(authListener!!)
        }
    }

    /**
     * Mirrors onStart: the auth listener is removed and the sign-in client disconnected when the
     * activity stops.
     */
    override fun onStop() {
        super.onStop()
        if (authListener != null) {
            firebaseAuth!!.removeAuthStateListener(authListener!!)
        }
        googleSignInClient!!.disconnect()
    }

    /**
     * The app exits only on a second press within 2000 ms, and only when AppRate.showRateDialogIfMeetsConditions(this) returns
     * false. The time is recorded on every press. For example, a press at t=0 shows the toast and
     * a press at t=1500 exits. A press at t=2500 instead shows the toast again and restarts the
     * window.
     */
    override fun onBackPressed() {

        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            if (!AppRate.showRateDialogIfMeetsConditions(this)) {

                super.onBackPressed()
            }
        } else {
                showToast(getText(R.string.tap_agan) as String)
            }
        lastBackPressTime = System.currentTimeMillis()

    }

}
