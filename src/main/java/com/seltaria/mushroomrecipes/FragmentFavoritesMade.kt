/*
 * Shows the user's saved "made" recipes as a swipeable list backed by a SharedPreferences string.
 * On every resume the fragment reads that string, cuts it into six-character recipe numbers, maps
 * them onto the recipe list held by HomeActivity, and builds a RecyclerView with a fresh adapter
 * and swipe helper. The device language decides which numbers become rows and how numbers are
 * padded for images and for opening a recipe. Swiping a row left removes it from both the row list
 * and the number list, then writes the number list back, so the next resume sees the change.
 */
package com.seltaria.mushroomrecipes

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class FragmentFavoritesMade : Fragment() {
    private var rootView: View? = null
    private var context: Context? = null
    /**
     * Null until onCreateView runs; restoreSavedNumbers and saveNumbers dereference it with !!, so
     * they only work after the view is created, as onResume guarantees.
     */
    private var prefs: SharedPreferences? = null
    private var language: String = ""
    private var savedNumbers: String? = ""
    /**
     * Numbers at or above this value point into the recipe list at (number - 500000); smaller
     * numbers point in directly.
     */
    private val idThreshold = 500000
    private val prefsName = "mymade"
    private val numbersKey = "numbers"
    private val titleKey = "TITLE"
    private val numberKey = "NUMBER"
    private val idKey = "ID"
    /**
     * Display rows, each a map with title, recipe number and the original six-character id; the
     * adapter is built on this same list object.
     */
    private var favoriteItems: ArrayList<HashMap<String, Any>> = ArrayList()
    private var adapter: RecyclerView.Adapter<*>? = null
    private var touchHelper: ItemTouchHelper? = null
    /**
     * Holds every saved number, including those no row shows for the current language, so writing
     * it back keeps hidden entries.
     */
    private var numberList: ArrayList<String> = ArrayList()
    private fun loadFavorites() {
        numberList.clear()
        // A new list each load keeps repeated resumes from stacking duplicate rows, and the new
        // object becomes the next adapter's data.
        favoriteItems = ArrayList()
        (favoriteItems).clear()
        val array = CharArray(6)
        // Saved numbers are stored back to back, six characters each
        if (savedNumbers != null && (savedNumbers!!.length / 6) > 0) {
            // For "500012000034" the length is 12, giving two chunks, "500012" and "000034";
            // characters past the last full multiple of six are ignored.
            for (k in 0 until savedNumbers!!.length / 6) {
                // Copies characters k*6 up to k*6+6 into the buffer, overwriting all six, so the
                // reused buffer holds no leftovers.
                savedNumbers!!.toCharArray(array, 0, k * 6, k * 6 + 6)
                numberList.add(String(array))
            }
        }
        // The recipe list is kept on HomeActivity and loaded here only if nothing has loaded it
        // yet.
        if (HomeActivity.recipes == null) {
            HomeActivity.recipes = RecipeLoader(context!!).loadRecipes()
        }
        // Numbers from idThreshold up are offset by it and only used outside the listed languages
        for (i in 0 until numberList.size) {
            // Leading zeros parse away, so "000034" gives 34; a chunk that is not an integer makes
            // toInt throw.
            val num = numberList[i].toInt()
            if (num >= idThreshold && language != "uk" && language != "ru" && language != "kk" && language != "az" && language != "be") {
                // For "500012" this gives recipe index 12.
                val numPos = num - idThreshold
                val numFavorite = HashMap<String, Any>()
                // An index past the end triggers one reload, and the number is skipped if the
                // reloaded list is still too short.
                if (HomeActivity.recipes!!.size <= numPos) {
                    HomeActivity.recipes = RecipeLoader(context!!).loadRecipes()
                    if (HomeActivity.recipes!!.size <= numPos) continue
                }
                numFavorite[titleKey] = HomeActivity.recipes!![numPos].title
                numFavorite[numberKey] = HomeActivity.recipes!![numPos].number.toString()
                numFavorite[idKey] = numberList[i]
                favoriteItems.add(numFavorite)
            }
        }
        // The two loops' language tests are opposites, so only one of them adds rows and rows keep
        // the order of numberList. With "ru", "000034" becomes index 34 and "500012" is skipped.
        for (i in 0 until numberList.size) {
            val num = numberList[i].toInt()
            if (num < idThreshold && (language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be")) {
                val numPos = num
                val numFavorite = HashMap<String, Any>()
                if (HomeActivity.recipes!!.size <= numPos) {
                    HomeActivity.recipes = RecipeLoader(context!!).loadRecipes()
                    if (HomeActivity.recipes!!.size <= numPos) continue
                }
                numFavorite[titleKey] = HomeActivity.recipes!![numPos].title
                numFavorite[numberKey] = HomeActivity.recipes!![numPos].number.toString()
                numFavorite[idKey] = numberList[i]
                favoriteItems.add(numFavorite)
            }
        }


        // A new adapter and swipe helper are made on every load, replacing the previous ones.
        initRecyclerView()
    }

    private fun initRecyclerView() {
        val recyclerView: RecyclerView? = rootView?.findViewById(R.id.recycleView)
        recyclerView?.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        // Because this adapter wraps favoriteItems itself, removeItem's removeAt on favoriteItems
        // changes the data the adapter counts and binds.
        adapter = ListRecyclerAdapter(favoriteItems)
        recyclerView?.adapter = adapter
        // No drag directions and only left swipe; onMove returning false means rows can't be
        // reordered.
        val itemTouchHelperCallBack = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (viewHolder is ListRecyclerAdapter.FavoritesViewHolder) {
                    // The swiped holder's adapterPosition is what removeItem receives as the position to
                    // drop.
                    val position = viewHolder.adapterPosition
                    (adapter as ListRecyclerAdapter).removeItem(position)
                }
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                // Only the foreground layout is translated by dX, so the rest of the item view
                // stays in place beneath it while swiping.
                val foregroundView =
                    (viewHolder as ListRecyclerAdapter.FavoritesViewHolder).foreground
                ItemTouchHelper.Callback.getDefaultUIUtil()
                    .onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive)
            }

            // Resets the foreground's translation when the swipe ends or is cancelled, so a
            // recycled holder starts unshifted.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                val foregroundView =
                    (viewHolder as ListRecyclerAdapter.FavoritesViewHolder).foreground
                ItemTouchHelper.Callback.getDefaultUIUtil().clearView(foregroundView)
            }

            override fun onChildDrawOver(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                val foregroundView =
                    (viewHolder as ListRecyclerAdapter.FavoritesViewHolder).foreground
                ItemTouchHelper.Callback.getDefaultUIUtil()
                    .onDrawOver(
                        c,
                        recyclerView,
                        foregroundView,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                    )
            }
        }
        // The helper of the previous load is detached first, so one swipe is handled once.
        touchHelper?.attachToRecyclerView(null)
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallBack)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        touchHelper = itemTouchHelper

    }

    private fun restoreSavedNumbers() {
        // If the key is absent, savedNumbers keeps whatever value it already had.
        if (prefs!!.contains(numbersKey)) savedNumbers = prefs!!.getString(numbersKey, "")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_favorites_favorites, null)

        // A two-letter code such as "ru" or "en"; it selects which saved numbers are shown and how
        // formatNumber pads.
        language = Locale.getDefault().language

        FirebaseAuth.getInstance()
        // Both activity and context are force-unwrapped, so this requires the fragment to be
        // attached.
        prefs = activity!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        context = getContext()!!
        return rootView
    }

    inner class ListRecyclerAdapter(private val items: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<ListRecyclerAdapter.FavoritesViewHolder>() {
        inner class FavoritesViewHolder(itemView: View, position: Int) :
            RecyclerView.ViewHolder(itemView) {
            val imageView: CircleImageView = itemView.findViewById(R.id.imageRecipe)
            val titleView: TextView = itemView.findViewById(R.id.textTitle)
            val foreground: RelativeLayout = itemView.findViewById(R.id.view_foreground)

        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): FavoritesViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_for_favorites, parent, false)
            return FavoritesViewHolder(view, viewType)
        }

        override fun onBindViewHolder(holder: FavoritesViewHolder, position: Int) {
            // The number field holds the recipe's number as a plain string; loadImage pads it
            // before building the URL.
            loadImage(items!![position][numberKey].toString(), holder.imageView)
            holder.titleView.text = items[position][titleKey] as CharSequence?

            holder.foreground.setOnClickListener {
                // The listener reads the holder's current position, since removals above the row
                // move it after bind time; a row being removed has none (-1).
                if (holder.adapterPosition in 0 until favoriteItems.size) {
                    val number: String = (favoriteItems[holder.adapterPosition][numberKey].toString())
                    (activity as HomeActivity).openRecipe(formatNumber(number))
                }
            }
        }

        override fun getItemCount(): Int {
            // A null list and an empty list both report zero rows.
            return if (items == null) 0 else if (items.size == 0) 0 else items.size
        }

        fun removeItem(pos: Int) {
            // The row goes, and with it the saved number it was built from (numbers hidden by
            // language or range make the two lists' indices differ), before the remaining
            // numbers are written back.
            val removed = favoriteItems.removeAt(pos)
            // Removing by value drops only the first equal string, so a number saved twice loses
            // one copy per swipe.
            getNumberList().remove(removed[idKey] as String)
            // The shortened list is persisted before the removal is animated.
            saveNumbers()
            notifyItemRemoved(pos)
        }
    }

    fun loadImage(number: String, imageView: ImageView) {
        val newNumber = formatNumber(number)

        // Outside the listed languages, recipe number "12" becomes "…images/img500012.jpg" after
        // the two resource prefixes.
        val imageUrl =
            getString(R.string.url_for_recipes) + getString(R.string.path_to_database) + "images/img" + newNumber + ".jpg"
        // The request is tied to this fragment's lifecycle; memory caching is skipped and the
        // image is decoded at 256x256 and disk-cached in that transformed form.
        Glide.with(this)
            .load(imageUrl)
            .apply(
                RequestOptions().placeholder(R.drawable.empty_image).centerCrop().skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE).override(256, 256)
            )
            .into(imageView)
    }

    // Pads to six digits; outside the listed languages the first zero becomes 5
    fun formatNumber(number: String): String {
        var number = number
        // Each step adds one zero only while the string is under six characters, so five steps
        // cover a one-digit input: "12" becomes "000012".
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        if (number.length < 6) number = "0$number"
        // With "en", "000012" becomes "500012"; with "ru" it stays "000012", and a number already
        // starting with 5 is left as is.
        if (language != "uk" && language != "ru" && language != "kk" && language != "az" && language != "be" && !number.startsWith(
                "5"
            )
        ) number =
            number.replaceFirst("0".toRegex(), "5")
        return number
    }

    override fun onResume() {
        super.onResume()
        // Saved numbers must be read before loadFavorites splits them.
        restoreSavedNumbers()
        loadFavorites()
    }
    fun getNumberList(): ArrayList<String>{
        return numberList
    }

    fun saveNumbers(){
        // Numbers are joined with no separator, matching the six-character split in loadFavorites:
        // ["500012","000034"] becomes "500012000034".
        var savedItems = ""
        for (i in 0 until numberList.size)
        {
            savedItems += numberList[i]
        }
        // apply writes asynchronously; the in-memory numberList is already up to date for this
        // fragment.
        prefs!!.edit().putString(numbersKey, savedItems).apply()
    }
}
