/*
 * Shows a searchable table of nutrition entries (name, protein, fat, carbs, kcal) with a banner ad
 * that is hidden for premium users. onCreate sets up the toolbar, loads the table through
 * KcalTabLoader and parses it into two separate lists, items and filteredItems, then handles the
 * ad and builds the list. The list's adapter wraps filteredItems itself, so when the search text
 * changes, filter rebuilds that list in place from items and the adapter is told to redraw. loadAd
 * has to run before setupList, because the footer height comes from the ad height that loadAd
 * records.
 */
package com.seltaria.mushroomrecipes

import android.app.SearchManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import java.util.Locale
import java.util.concurrent.TimeUnit

class KcalActivity : AppCompatActivity() {

    private var prefs: SharedPreferences? = null
    private var adHeight: Int = 0
    private var adView: AdView? = null
    private var listView: ListView? = null
    private val premiumPrefsName = "premium"
    private val numbersKey = "numbers"
    private var items: ArrayList<NutritionInfo>? = null
    private var filteredItems: ArrayList<NutritionInfo>? = null
    var adapter: KcalAdapter? = null
        private set

    /**
     * Premium when the "numbers" key in the "premium" preferences holds any non-empty string;
     * otherwise an active reward also counts. Each read also reassigns the prefs field.
     */
    private val isPremium: Boolean
        get() {
            prefs = getSharedPreferences(premiumPrefsName, 0)
            var num: String? = ""
            if (prefs!!.contains(numbersKey)) {
                num = prefs!!.getString(numbersKey, "")
            }

            if (num!!.length == 0 && isRewardActive) {
                num = "1"
            }

            return num.length > 0
        }

    /**
     * The "numbers" key in the "reward" preferences holds a time in epoch milliseconds. The reward
     * counts only if that value has more than one character and is less than one day old. For
     * example, a value stored at 10:00 is still active at 09:00 the next day (23 hours), but not
     * at 10:00.
     */
    private val isRewardActive: Boolean
        get() {
            val now = System.currentTimeMillis()
            var firstDate: String? = ""
            val rewardPrefs = getSharedPreferences("reward", Context.MODE_PRIVATE)
            if (rewardPrefs.contains("numbers")) {
                firstDate = rewardPrefs.getString("numbers", "")
            }

            return firstDate!!.length > 1 && now - java.lang.Long.parseLong(firstDate) < TimeUnit.DAYS.toMillis(1)
        }


    /**
     * Premium users get an INVISIBLE ad, which still takes up layout space, and adHeight stays 0.
     * Other users get an ad request, and the banner height in pixels is recorded for the list
     * footer.
     */
    private fun loadAd() {
        if (isPremium) {
            adView!!.visibility = View.INVISIBLE
        } else {
            val adRequest = AdRequest.Builder().build()
            adView!!.loadAd(adRequest)
            adHeight = adView!!.adSize.getHeightInPixels(this)
        }
    }

    /**
     * Adds a transparent footer as tall as the ad block
     * at the end of the list
     */
    private fun setupList() {
        listView = findViewById<ListView>(R.id.kcalList)
        val footerView = layoutInflater.inflate(R.layout.transparent_footer, null)

        val linearLayout = footerView.findViewById<LinearLayout>(R.id.inside)
        // When adHeight is 0 (premium), the footer keeps the height set in its layout file.
        if (adHeight > 0) {
            linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, adHeight)
        }

        // The footer keeps the last rows from sitting under the banner.
        listView!!.addFooterView(footerView)

        // The adapter holds the filteredItems object itself, so filter's in-place changes are what
        // the list shows. Assigning a new list to filteredItems would cut it off from the adapter.
        adapter = KcalAdapter(this, filteredItems!!)
        listView!!.adapter = adapter
        listView!!.isTextFilterEnabled = true
    }

    /*
 * Toolbar setup
 */
    private fun onNavigationClick(activity: KcalActivity, v: View) {
        activity.onBackPressed()
    }

    private fun setupToolbar() {
        // Captured so the anonymous click listener can pass the activity to onNavigationClick.
        val kcalActivity = this
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        toolbar.setTitleTextAppearance(kcalActivity, R.style.OpenSansTextAppearance)
        toolbar.title = kcalActivity.getText(R.string.textCalor)
        toolbar.setTitleTextColor(Color.BLACK)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onNavigationClick(kcalActivity, view)
            }
        })
    }

    // Called when search text changes.
// Copies the items whose name contains the text into the filtered list.
    fun filter(newText: String) {
        // Clears the list, then re-adds matches in the order they appear in items. Empty text is
        // contained in every name, so clearing the search box brings back the full list.
        filteredItems!!.clear()
        var i = 0
        val size = items!!.size
        while (i <= size - 1) {
            // Both sides are lowercased, so the match ignores case. For example, "MUSH" becomes
            // "mush" and matches "Mushroom soup".
            val text = newText.lowercase(Locale.getDefault())
            val nameLowerCase = items!![i].name.lowercase(Locale.getDefault())
            if (nameLowerCase.contains(text)) {
                filteredItems!!.add(items!![i])
            }
            i++
        }
    }

    /**
     * When a key is pressed to return, the onBackPressed() method is called,
     * which toggles the soft keyboard
     */
    override fun onBackPressed() {
        // Toggles the soft keyboard before the default back handling closes the activity.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kcal)
        setupToolbar()
        adView = findViewById(R.id.adView)
        val tabLoader = KcalTabLoader(this)
        val nutritionArray = tabLoader.loadKcalTable()

        // Parsing twice gives two distinct lists. filter clears filteredItems, which would also
        // empty items if both fields pointed to one list.
        items = NutritionInfo::Companion.get().parseIngredients(nutritionArray)
        filteredItems = NutritionInfo::Companion.get().parseIngredients(nutritionArray)

        // Must come before setupList so adHeight is set when the footer is sized.
        loadAd()
        setupList()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.for_kcal, menu)

        val item = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        var searchView: SearchView? = null
        var searchAutoComplete: SearchView.SearchAutoComplete? = null
        // Search is configured only when the menu has the search item. Otherwise searchView stays
        // null, and the safe call below skips setSearchableInfo.
        if (item != null) {
            searchView = item.getActionView() as SearchView
            searchView!!.setBackgroundColor(Color.WHITE)
            // The inner text field of the SearchView is found by id so its hint and text colour,
            // size and font can be styled.
            searchAutoComplete = searchView!!.findViewById(R.id.search_src_text)
            searchAutoComplete!!.setHintTextColor(ContextCompat.getColor(this, R.color.text30))
            searchAutoComplete!!.setTextColor(ContextCompat.getColor(this, R.color.text87))
            searchAutoComplete!!.setTextSize(14f)
            searchAutoComplete!!.setTypeface(ResourcesCompat.getFont(this, R.font.open_sans))
            searchView!!.queryHint = getText(R.string.textSearchProduct)
            val searchPlate = searchView!!.findViewById<View>(R.id.search_plate)
            searchPlate.setBackgroundColor(Color.WHITE)
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override
                fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                override
                // Filters on every keystroke, not only on submit. Returning false leaves default
                // handling in place.
                fun onQueryTextChange(newText: String): Boolean {
                    filter(newText)
                    // Needed after filter because the adapter's list was changed directly, not
                    // through adapter methods.
                    adapter!!.notifyDataSetChanged()
                    return false
                }
            })
        }
        searchView?.setSearchableInfo(
            searchManager.getSearchableInfo(getComponentName())
        )
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Forwards lifecycle events to the ad. The null check covers an adView that was never
     * assigned.
     */
    override fun onDestroy() {
        if (adView != null) {
            adView!!.destroy()
        }
        super.onDestroy()
    }

    override fun onPause() {
        if (adView != null) {
            adView!!.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView!!.resume()
        }
    }

    /**
     * Binds each entry's five values to one row of item_for_kcal. Rows are recycled, and each
     * row's views are found once and kept in a ViewHolder stored as the row's tag.
     */
    inner class KcalAdapter(context: Context, values: ArrayList<NutritionInfo>) :
        ArrayAdapter<NutritionInfo>(context, R.layout.item_for_kcal, values) {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View

            // view lookup cache stored in tag
            val viewHolder: ViewHolder

            // A new row is inflated and its TextViews are looked up only when there is no recycled
            // view. The holder is attached to the row so later reuse skips findViewById.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_for_kcal, parent, false)
                viewHolder = ViewHolder()
                viewHolder.nameView = view.findViewById(R.id.textName)
                viewHolder.proteinView = view.findViewById(R.id.textProt)
                viewHolder.fatView = view.findViewById(R.id.textFat)
                viewHolder.carbView = view.findViewById(R.id.textCarb)
                viewHolder.kcalView = view.findViewById(R.id.textKcal)
                view.setTag(viewHolder)
            } else {
                view = convertView
                // Recycled rows come from this adapter, so their tag is the holder set in the
                // branch above.
                viewHolder = view.getTag() as ViewHolder
            }

            // The position indexes the adapter's list, which is filteredItems, so rows follow the
            // current search.
            val nutrInfo = getItem(position)

            viewHolder.nameView!!.text = nutrInfo!!.name
            viewHolder.proteinView!!.text = nutrInfo.protein
            viewHolder.fatView!!.text = nutrInfo.fat
            viewHolder.carbView!!.text = nutrInfo.carbs
            viewHolder.kcalView!!.text = nutrInfo.kcal

            return view
        }

        // ViewHolder "caches" the found view by findViewById()
        private inner class ViewHolder {
            var nameView: TextView? = null
            var proteinView: TextView? = null
            var carbView: TextView? = null
            var fatView: TextView? = null
            var kcalView: TextView? = null
        }
    }
}
