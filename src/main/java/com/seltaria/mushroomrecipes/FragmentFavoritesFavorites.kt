/*
 * Shows the user's favorite recipes as a swipeable list. The favorites are kept as one string of
 * six-digit ids in shared preferences and, for a signed-in user, in a Firebase Realtime Database
 * node under Favorites and the user's uid. On each resume the string is read from preferences and
 * split into favoriteIds. loadFavorites maps those ids to titles from the shared
 * HomeActivity.recipes list, and setupRecyclerView then installs a fresh adapter and swipe helper.
 * For a signed-in user a value listener replaces the stored string with the remote one and
 * rebuilds the list whenever the node holds a value. A left swipe drops the row and its id,
 * saveFavoritesToPrefs writes the remaining ids to preferences and the node, and onPause detaches
 * the listener.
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
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Locale

class FragmentFavoritesFavorites : Fragment() {

    private var rootView: View? = null
    /**
     * Rows of the list, each a map with TITLE, NUMBER and ID keys; replaced by a new list on every
     * loadFavorites and read by the click and swipe handlers.
     */
    private var recipeList: ArrayList<HashMap<String?, Any?>>? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Favorites as six-character ids joined with no separator, e.g. "000042500017" holds two ids;
     * filled from preferences or Firebase and split by loadFavorites.
     */
    var favoritesString: String? = ""
    private var language: String = ""
    private val prefsName = "myfavoritesnew"
    val numbersKey = "numbers"
    var prefs: SharedPreferences? = null
    private var auth: FirebaseAuth? = null
    var dbReference: DatabaseReference? = null
    private var favoritesListener: ValueEventListener? = null
    private var touchHelper: ItemTouchHelper? = null
    /**
     * Every id parsed from favoritesString, including ids hidden for the current language, so
     * saving after a removal keeps those hidden ids.
     */
    var favoriteIds: ArrayList<String> = ArrayList()
    private var context: Context? = null
    /**
     * Ids at or above this value are shown only for languages outside the uk/ru/kk/az/be list, at
     * recipe index id minus the threshold; lower ids are shown only for languages in that list.
     */
    private var idThreshold = 500000
    private val titleKey = "TITLE"
    private val numberKey = "NUMBER"
    private val idKey = "ID"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_favorites_favorites, null)
        language = Locale.getDefault().language
        auth = FirebaseAuth.getInstance()
        // prefs and auth are set here, before onResume, which dereferences both with !!.
        prefs = activity!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

        context = getContext()!!

        return rootView
    }


    fun loadImage(number: String, imageView: ImageView) {
        // The URL joins two string resources with images/img and the formatted id, so recipe
        // number 42 in an English locale loads images/img500042.jpg. Glide shows a placeholder
        // until the image arrives, then caches it on disk at 256 by 256.
        val urlBase = getString(R.string.url_for_recipes)
        val pathToDb = getString(R.string.path_to_database)

        val recipeNumber = formatRecipeId(number)
        val imgUrl = "${urlBase}${pathToDb}images/img${recipeNumber}.jpg"

        Glide.with(this)
            .load(imgUrl)
            .apply(RequestOptions().placeholder(R.drawable.empty_image).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(256, 256))
            .into(imageView)
    }

    // Общий метод для форматирования ID
    fun formatRecipeId(number: String): String {
        // Up to five zeros are prepended until the string has six characters, so "42" becomes
        // "000042". A string that is already six or more characters long is left as it is.
        var numberStr = number

        if (numberStr.length < 6) {
            numberStr = "0$numberStr"
        }

        if (numberStr.length < 6) {
            numberStr = "0$numberStr"
        }

        if (numberStr.length < 6) {
            numberStr = "0$numberStr"
        }

        if (numberStr.length < 6) {
            numberStr = "0$numberStr"
        }

        if (numberStr.length < 6) {
            numberStr = "0$numberStr"
        }
        // The other branch maps ids into the range from idThreshold upward, which is the range
        // loadFavorites shows for languages outside this list.
        if ((language == "uk") || (language == "ru") || (language == "kk") || (language == "az") || (language == "be")) {
            // Для этих языков используем исходный номер
            return numberStr
        } else {
            // Для всех остальных языков, если номер не начинается с '5', заменяем первый '0' на '5'
            if (!numberStr.startsWith("5")) {
                // For languages outside the list, an id not starting with 5 has its first 0
                // replaced with 5. For example "000042" becomes "500042", while "500042" is
                // returned unchanged.
                return numberStr.replaceFirst(Regex("0"), "5")
            }
            return numberStr
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is first built from the stored string. A signed-in user's listener rebuilds it
        // once Firebase delivers the node, while for a signed-out user it is rebuilt again from
        // preferences.
        loadFavoritesFromPrefs()
        loadFavorites()

        val currentUser = auth!!.currentUser
        loadFavoritesFromPrefs()

        // Если пользователь авторизован, загружаем избранное из Firebase
        if (currentUser != null) {
            loadFavoritesFromFirebase()
        } else {
            loadFavorites()
        }
    }

    override fun onPause() {
        super.onPause()
        // onResume attaches a new listener each time, so the one it attached is removed here.
        favoritesListener?.let { dbReference?.removeEventListener(it) }
    }

    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(context)
        val recyclerView = rootView?.findViewById<RecyclerView>(R.id.recycleView)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.setLayoutManager(layoutManager)
        recyclerView?.setItemAnimator(DefaultItemAnimator())
        // A new adapter wraps the current recipeList on every load, so rows and click handlers
        // read the same list object.
        adapter = ListRecyclerAdapter(recipeList)
        recyclerView?.setAdapter(adapter)

        // Создаем и привязываем ItemTouchHelper к RecyclerView
        // The helper of the previous load is detached first, so one swipe is handled once.
        touchHelper?.attachToRecyclerView(null)
        // Only left swipes are handled, and drag moves are refused because onMove returns false.
        val itemTouchHelper = ItemTouchHelper(
            object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    if (viewHolder is ListRecyclerAdapter.FavoriteViewHolder) {
                        // The adapter position is read at swipe time and passed to removeItem,
                        // which removes both the row and its stored id.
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
                    // Only the foreground layout is translated by the swipe, and the rest of the
                    // item view stays in place beneath it. Every holder is a FavoriteViewHolder
                    // because the adapter creates no other type.
                    val foregroundView =
                        (viewHolder as ListRecyclerAdapter.FavoriteViewHolder).foregroundLayout
                    ItemTouchHelper.Callback.getDefaultUIUtil()
                        .onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive)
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
                        (viewHolder as ListRecyclerAdapter.FavoriteViewHolder).foregroundLayout
                    ItemTouchHelper.Callback.getDefaultUIUtil()
                        .onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive)
                }

                override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                    val foregroundView =
                        (viewHolder as ListRecyclerAdapter.FavoriteViewHolder).foregroundLayout
                    // Resets the foreground layout's translation once the swipe interaction ends.
                    ItemTouchHelper.Callback.getDefaultUIUtil().clearView(foregroundView)
                }
            })
        itemTouchHelper.attachToRecyclerView(recyclerView)
        touchHelper = itemTouchHelper
    }


    private fun loadFavoritesFromFirebase() {
        val currentUser = auth!!.currentUser

        val db = FirebaseDatabase.getInstance().reference

        // Nothing is attached when no user is signed in or the fragment is detached, so
        // dbReference and favoritesListener keep their previous values.
        if (currentUser == null || activity == null || !isAdded) {
            return
        }

        val userId = currentUser.uid
        dbReference = db.child("Favorites").child(userId)

        // keepSynced keeps a local copy of this node synced on the device.
        dbReference!!.keepSynced(true)

        favoritesListener = dbReference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != null) {
                    // The remote value replaces the local string in memory and in preferences
                    // before the list is rebuilt, so the remote copy wins over local state.
                    val favoritesString = dataSnapshot.value!!.toString()

                    this@FragmentFavoritesFavorites.favoritesString = favoritesString
                    val editor = prefs!!.edit()
                    editor.putString(numbersKey, this@FragmentFavoritesFavorites.favoritesString)
                    editor.apply()
                    loadFavoritesFromPrefs()
                    loadFavorites()
                } else {
                    // A missing node is created from the fragment's current string, so favorites
                    // stored locally are uploaded.
                    dbReference!!.setValue(favoritesString)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }


    fun loadFavoritesFromPrefs() {
        // When the key is absent, favoritesString keeps whatever value it already holds.
        if (prefs!!.contains(numbersKey)) {
            favoritesString = prefs!!.getString(numbersKey, "")
        }
    }

    fun saveFavoritesToPrefs() {
        // Ids are joined with no separator, which loadFavorites can split again because each id is
        // six characters long.
        var favorites = ""
        for (id in favoriteIds) {
            favorites += id
        }


        // Сохраняем в SharedPreferences
        val editor = prefs!!.edit()
        editor.putString(numbersKey, favorites)
        editor.apply()
        // A signed-in user's node gets the same string, or its listener would bring removed ids back.
        if (auth!!.currentUser != null) dbReference?.setValue(favorites)
    }


    fun loadFavorites() {
        // Both lists are rebuilt from scratch, so repeated calls never duplicate rows.
        favoriteIds.clear()
        recipeList = ArrayList()
        recipeList!!.clear()

        // Избранное хранится одной строкой из шестизначных номеров
        if (favoritesString != null) {
            // Trailing characters beyond a multiple of six are ignored, e.g. a 14-character string
            // yields two ids.
            val numberOfFavorites = favoritesString!!.length / 6
            for (i in 0 until numberOfFavorites) {
                favoriteIds.add(favoritesString!!.substring(i * 6, i * 6 + 6))
            }
        }

        if (HomeActivity.recipes == null) {
            // Recipes are loaded once into the shared HomeActivity.recipes and are reloaded below
            // only when an index lies beyond its size.
            HomeActivity.recipes = RecipeLoader(context!!).loadRecipes()
        }

        // Номера от idThreshold и выше показываются для языков вне списка, меньшие — для языков из списка
        for (i in favoriteIds.indices) {
            // Each id must be all digits, since toInt throws otherwise. For an English locale,
            // "500042" becomes 500042 and then index 42. "000042" stays below the threshold and is
            // skipped, though it remains in favoriteIds.
            var number = favoriteIds[i].toInt()
            if (number >= idThreshold && !((language == "uk") || (language == "ru") || (language == "kk") || (language == "az") || (language == "be"))) {
                number -= idThreshold
                val recipe = HashMap<String?, Any?>()
                if (HomeActivity.recipes!!.size <= number) {
                    HomeActivity.recipes = RecipeLoader(context!!).loadRecipes()
                }
                // If the index is still out of range after one reload, the id is skipped and gets
                // no row.
                if (HomeActivity.recipes!!.size > number) {
                    recipe[titleKey] = HomeActivity.recipes!![number].title
                    recipe[numberKey] = HomeActivity.recipes!![number].number.toString()
                    // ID keeps the stored six-character id so removeItem can find it again. NUMBER
                    // is the recipe's own number, used for the image and for opening the recipe.
                    recipe[idKey] = favoriteIds[i]
                    recipeList!!.add(recipe)
                }
            }
            // Here number is still the parsed id, since the first branch only reduces it for
            // languages outside the list.
            if (number < idThreshold && ((language == "uk") || (language == "ru") || (language == "kk") || (language == "az") || (language == "be"))) {
                val recipe = HashMap<String?, Any?>()
                if (HomeActivity.recipes!!.size <= number) {
                    HomeActivity.recipes = RecipeLoader(context!!).loadRecipes()
                }
                if (HomeActivity.recipes!!.size > number) {
                    recipe[titleKey] = HomeActivity.recipes!![number].title
                    recipe[numberKey] = HomeActivity.recipes!![number].number.toString()
                    recipe[idKey] = favoriteIds[i]
                    recipeList!!.add(recipe)
                }
            }
        }

        setupRecyclerView()
    }


    inner class ListRecyclerAdapter(private val items: ArrayList<HashMap<String?, Any?>>?) :
        RecyclerView.Adapter<ListRecyclerAdapter.FavoriteViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): FavoriteViewHolder {
            val v: View =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_for_favorites, parent, false)
            return FavoriteViewHolder(v, i)
        }

        override fun onBindViewHolder(holder: FavoriteViewHolder, i: Int) {
            // The image is fetched by the recipe's NUMBER, which loadImage formats into a
            // six-digit id.
            loadImage("${(items!![i]["NUMBER"])}", holder.imageView)
            holder.titleView.text = items[i]["TITLE"] as CharSequence?

            holder.foregroundLayout.setOnClickListener {
                // The click reads the holder's current position, since removals above the row move
                // it after bind time; a row being removed has none (-1).
                if (holder.adapterPosition in 0 until recipeList!!.size) {
                    // The clicked row's recipe number is formatted the same way as for the image
                    // before HomeActivity opens it.
                    val number = "${(recipeList!![holder.adapterPosition]["NUMBER"])}"
                    (this@FragmentFavoritesFavorites.activity as HomeActivity).openRecipe(formatRecipeId(number))
                }
            }
        }

        override fun getItemCount(): Int {
            if (items == null) {
                return 0
            } else if (items.size == 0) {
                return 0
            } else {
                return items.size
            }
        }

        /**
         * The row is removed, and with it the stored id it was built from, as hidden ids make the
         * two lists' positions differ. The remaining ids are then saved before the adapter is
         * notified.
         */
        fun removeItem(position: Int) {
            val removed = recipeList!!.removeAt(position)
            // remove drops only the first equal id, so a duplicated favorite leaves one copy
            // behind.
            favoriteIds.remove(removed[idKey] as String)

            // Сохраняем изменения в SharedPreferences
            saveFavoritesToPrefs()

            notifyItemRemoved(position)
        }

        /**
         * The three views are looked up once per holder and reused on every bind.
         */
        inner class FavoriteViewHolder(v: View, i: Int) : RecyclerView.ViewHolder(v) {
            var imageView: CircleImageView
                private set
            var titleView: TextView
                private set
            var foregroundLayout: RelativeLayout
                private set

            init {
                imageView = itemView.findViewById(R.id.imageRecipe)
                titleView = itemView.findViewById(R.id.textTitle)
                foregroundLayout = itemView.findViewById(R.id.view_foreground)
            }
        }
    }
}
