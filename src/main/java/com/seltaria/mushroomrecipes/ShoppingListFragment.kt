/*
 * Shows the saved shopping list as an expandable list, with one group per recipe and its
 * ingredients as children, and lets the user select ingredients and delete them. loadIngredients
 * parses the stored JSON into three parallel lists: groupList, ingredientsList and checkedList.
 * The inner adapter reads these lists by the same group and child indices. A long press enters
 * edit mode and shows the activity's delete button and toolbar. deleteChecked removes the selected
 * rows, rebuilds the JSON and writes it to the file and, for a signed-in user, to the database. A
 * value listener on that user's node either replaces the local file with remote data or pushes the
 * local list up, and the updating flag marks writes made by this fragment.
 */
package com.seltaria.mushroomrecipes

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ShoppingListFragment : Fragment() {

    /**
     * Inflated only while null, so a recreated view reuses the same layout and its list view.
     */
    private var rootView: View? = null
    private var auth: FirebaseAuth? = null
    /**
     * Points at Ingredients/<uid> for the signed-in user. It is set only in listenForChanges, so
     * it stays null when no one is signed in, and no database write happens then.
     */
    var shoppingRef: DatabaseReference? = null
    /**
     * Attached in listenForChanges and removed in onPause.
     */
    private var shoppingListener: ValueEventListener? = null
    private var rootRef: DatabaseReference? = null
    private var user: FirebaseUser? = null
    var listView: NonScrollExpandableListView? = null
    private var deleteButton: Button? = null
    var adapter: ShoppingListAdapter? = null
    /**
     * Set just before this fragment calls setValue, so the onDataChange that follows only resets
     * it instead of reloading the list.
     */
    var updating: Boolean = false
    /**
     * While true, the adapter shows the check images and taps toggle rows.
     */
    var editMode = false
    /**
     * Counts selected rows. When a tap brings it back to 0, edit mode ends.
     */
    var checkedCount = 0
    private lateinit var context :Context
    private var toolbar: Toolbar? = null
    /**
     * Has the form {"Ingredients":[{recipeName:[{"0":ing},{"1":ing},...]},...]}, where each child
     * object's key is its position within the recipe.
     */
    var ingredientsObject = JSONObject()
    private var ingredientsArray = JSONArray()
    /**
     * groupList, ingredientsList and checkedList are parallel. Index i is the same recipe in each,
     * and ingredientsList[i][j] pairs with checkedList[i][j]. Their maps use the keys recipeName,
     * ingredient and check.
     */
    var groupList: ArrayList<MutableMap<String, String>> = ArrayList()
    var ingredientsList: ArrayList<ArrayList<MutableMap<String, String>>> = ArrayList()
    var checkedList: ArrayList<ArrayList<MutableMap<String, Boolean>>> = ArrayList()
    /**
     * Language code of the default locale, read in onCreateView and used by formatRecipeId.
     */
    private var language: String = ""


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The list is bound later in onResume; this method resets edit state and wires the shared
        // controls.
        if (this.rootView == null) {
        this.rootView = inflater.inflate(R.layout.fragment_shopping, null)
        }
        language = Locale.getDefault().language
        editMode = false
        checkedCount = 0
        context = getContext()!!
        auth = FirebaseAuth.getInstance()
        listView = this.rootView!!.findViewById(R.id.shoppingList)
        // The delete button and the toolbar are looked up in the hosting activity, not in this
        // fragment's view, so they must exist in the activity's layout for the casts to succeed.
        deleteButton = activity!!.findViewById<View>(R.id.buttonDel) as Button
        toolbar = activity!!.findViewById<View>(R.id.toolbarBack) as Toolbar
        toolbar!!.setTitleTextAppearance(context, R.style.OpenSansTextAppearance)
        toolbar!!.setTitle(R.string.shoppingList)
        toolbar!!.setTitleTextColor(Color.BLACK)
        toolbar!!.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        // The toolbar's back arrow clears the selection and leaves edit mode instead of
        // navigating.
        toolbar!!.setNavigationOnClickListener { uncheckAll() }
        deleteButton!!.setOnClickListener { deleteChecked() }

        return this.rootView
    }

    /**
     * Clears every selection and leaves edit mode. Selected entries are replaced with one shared
     * map holding false. This works because rows are only ever replaced with new maps, never
     * changed in place.
     */
    private fun uncheckAll(){
        val uncheck = HashMap<String, Boolean>()
        uncheck["check"] = false
        for (i in checkedList.indices.reversed()) {
            for (j in checkedList[i].indices.reversed()) {
                // A check map without the check key throws IllegalStateException here; every map
                // built in this file has that key.
                if (checkedList[i][j]["check"] ?: error("")) {
                    checkedList[i][j] = uncheck
                }
            }
        }
        adapter?.notifyDataSetChanged()
        deleteButton!!.visibility = View.INVISIBLE
        toolbar!!.visibility= View.INVISIBLE
        checkedCount = 0
        editMode = false
    }

    /**
     * Removes every selected ingredient, drops recipes that are left empty, then rebuilds
     * ingredientsObject from what remains and saves it. The runs only if the list has at least one
     * group.
     */
    private fun deleteChecked() {
        var found = false
        if (checkedList.size> 0) {
            // Both loops run from the end, so removeAt does not shift the indices that are still
            // to be visited.
            for (i in this.checkedList.indices.reversed()) {
                for (j in this.checkedList[i].indices.reversed()) {
                    if (this.checkedList[i][j]["check"] ?: error("")) {
                        this.checkedList[i].removeAt(j)
                        this.ingredientsList[i].removeAt(j)
                        // A recipe with no ingredients left is removed from all three lists
                        // together, so they stay parallel.
                        if (this.checkedList[i].size == 0) {
                            this.groupList.removeAt(i)
                            this.ingredientsList.removeAt(i)
                            this.checkedList.removeAt(i)
                        }
                        found = true
                    }
                }
            }
            if (found) {
                // Children are renumbered from 0. For example, if a recipe had a, b and c and b
                // was deleted, the rebuilt entries are {"0":a} and {"1":c}. This matches
                // loadIngredients, which reads key i from position i.
                var arrayJson = JSONArray()
                ingredientsArray = JSONArray()
                for (i in ingredientsList.indices) {
                    if (ingredientsList[i].size > 0) {
                        for (j in ingredientsList[i].indices) {
                            try {
                                val jsonObj = JSONObject()
                                jsonObj.put(
                                    j.toString(),
                                    ingredientsList[i][j]["ingredient"]
                                )
                                arrayJson.put(jsonObj)
                            } catch (ex: JSONException) {
                                ex.printStackTrace()
                            }
                        }
                    }
                    val listJson = JSONObject()
                    try {
                        // arrayJson is replaced after each group, so one recipe's ingredients do
                        // not carry into the next.
                        listJson.put(groupList[i]["recipeName"], arrayJson)
                        arrayJson = JSONArray()
                        ingredientsArray.put(listJson)
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                }
                try {
                    ingredientsObject = JSONObject()
                    ingredientsObject.put("Ingredients", ingredientsArray)
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }
            // The file and the database are rewritten even when nothing was selected; in that case
            // ingredientsObject is still the one last loaded.
            adapter?.notifyDataSetChanged()
            try {
                // The old file is deleted first and then recreated, so its whole content is
                // replaced by the new JSON.
                val f = File("data/data/" + context.packageName + "/shoplist.json")
                f.delete()
                val writer = FileOutputStream(f)
                val ow = OutputStreamWriter(writer)
                ow.write(ingredientsObject.toString())
                // updating is set before setValue, so the listener ignores the change event caused
                // by this write.
                if (user != null && shoppingRef != null) {
                    updating = true
                    shoppingRef!!.setValue(ingredientsObject.toString())
                }
                ow.close()
            } catch (t: Throwable) {
                showToast("Exception: $t")
            }
            // This toast also appears when nothing was selected, as long as the list had groups.
            showToast(getString(R.string.ingredientsWasDel))
        }
        editMode = false
        checkedCount = 0
        deleteButton!!.visibility = View.INVISIBLE
        toolbar!!.visibility = View.INVISIBLE
    }

    /**
     * Rebuilds the three parallel lists from the JSON that ShopListLoader returns, with every row
     * unchecked. For each element of the Ingredients array, its first key is the recipe name, and
     * child i is read from key i of the i-th object. A JSONException stops parsing at the point of
     * failure and is only printed.
     */
    fun loadIngredients() {
        this.ingredientsObject = JSONObject()
        this.ingredientsArray = JSONArray()
        this.ingredientsObject = ShopListLoader(context).loadShopList()
        this.groupList = ArrayList()
        this.ingredientsList = ArrayList()
        this.checkedList = ArrayList()
        try {
            ingredientsArray = ingredientsObject.getJSONArray("Ingredients")
            for (k in 0 until ingredientsArray.length()) {
                val obj = ingredientsArray.getJSONObject(k)
                val key = obj.names().get(0).toString()
                val group = HashMap<String, String>()
                group["recipeName"] = key
                this.groupList.add(group)
                val array = obj.getJSONArray(key)
                val childList = ArrayList<MutableMap<String, String>>()
                val checkList = ArrayList<MutableMap<String, Boolean>>()
                for (i in 0 until array.length()) {
                    val childObj = array.getJSONObject(i)
                    val ingredient = childObj.getString(i.toString())
                    val child = HashMap<String, String>()
                    child["ingredient"] = ingredient
                    childList.add(child)
                    val check = HashMap<String, Boolean>()
                    check["check"] = false
                    checkList.add(check)
                }
                this.ingredientsList.add(childList)
                this.checkedList.add(checkList)
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }
    /**
     * Attaches a value listener to Ingredients/<uid> and keeps that node cached with keepSynced.
     * If the remote value contains an Ingredients object, it overwrites the local file and the
     * list is rebuilt from it. If the value is empty or holds anything else, the local
     * ingredientsObject is pushed up instead.
     */
    private fun listenForChanges() {
        user = auth?.currentUser
        rootRef = FirebaseDatabase.getInstance().reference

        if (user != null) {
            shoppingRef = rootRef!!.child("Ingredients").child(user!!.uid)
            shoppingRef!!.keepSynced(true)
            shoppingListener = shoppingRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {

                    // A change caused by this fragment's own write only clears the flag.
                    if (!updating) {
                        if (dataSnapshot.value != null) {

                            val json = dataSnapshot.value!!.toString()
                            // The node stores the list as one JSON string, so a plain text search
                            // decides whether it holds a list.
                            if (json.contains("{\"Ingredients\"")) {

                                try {
                                    val f = File(
                                        "data/data/" + context.packageName
                                                + "/shoplist.json"
                                    )
                                    f.delete()
                                    val writer =
                                        FileOutputStream(f)
                                    val ow =
                                        OutputStreamWriter(writer)
                                    ow.write(json)
                                    ow.close()
                                } catch (t: Throwable) {
                                }
                                // A new adapter is built because loadIngredients replaces
                                // groupList, and an adapter keeps the groupList it was given.
                                loadIngredients()
                                adapter = ShoppingListAdapter(context, groupList)
                                listView?.setAdapter(adapter)
                                // Every group is expanded.
                                for (i in groupList.indices) {
                                    listView?.expandGroup(i)
                                }

                            } else {
                                if (shoppingRef != null) {
                                    updating = true
                                    shoppingRef!!.setValue(ingredientsObject.toString())
                                }
                            }
                        } else {
                            if (shoppingRef != null) {
                                updating = true
                                shoppingRef!!.setValue(ingredientsObject.toString())
                            }
                        }

                    } else {
                        updating = false
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
        }
    }

    // Shows a short toast built from the custom toast layout.
    private fun showToast(msg: String) {

        val toast = Toast(context)
        val inflater = LayoutInflater.from(context)
        val layout: View = inflater.inflate(R.layout.toast_layout, null)

        val message = layout.findViewById<TextView>(R.id.textToast)
        message.text = msg

        toast.view = layout
        toast.setDuration(Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * Group headers come from the groupList captured at construction, while children and checks
     * are read from the fragment's current ingredientsList and checkedList fields.
     */
    inner class ShoppingListAdapter(
        val context: Context, private val groupList: ArrayList<MutableMap<String, String>>
    ) : BaseExpandableListAdapter() {

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return ingredientsList[groupPosition][childPosition]
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * Binds one ingredient row. Outside edit mode the check image is hidden. A long press
         * selects the row and enters edit mode, and a tap in edit mode toggles the row.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {

            var convertView = convertView

            if (convertView == null) {
                val inflater = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.item_recipe_ing, null)
            }

            val textView = convertView!!.findViewById<TextView>(R.id.textIngredient)
            val imageCheck = convertView.findViewById<ImageView>(R.id.imageCart)
            val layoutIng = convertView.findViewById<RelativeLayout>(R.id.layout)
            // The background is reset first because a recycled view may still carry another row's
            // highlight.
            layoutIng.setBackgroundColor(Color.WHITE)
            if (editMode) {
                if (imageCheck.visibility == View.INVISIBLE) {
                    imageCheck.visibility = View.VISIBLE
                }

                if (checkedList[groupPosition][childPosition]["check"] ?: error("")) {
                    imageCheck.setImageResource(R.drawable.icon_shopping_checked)
                    layoutIng.setBackgroundColor(ContextCompat.getColor(context, R.color.text15))
                } else {
                    imageCheck.setImageResource(R.drawable.icon_shopping_uncheck)
                    layoutIng.setBackgroundColor(Color.WHITE)
                }
            } else {
                imageCheck.visibility = View.INVISIBLE
                editMode = false
            }
            layoutIng.setOnClickListener {
                val check = HashMap<String, Boolean>()
                // In edit mode, a tap on a selected row unselects it. When checkedCount reaches 0,
                // edit mode ends and the whole list is refreshed, which hides every check image.
                if ((checkedList[groupPosition][childPosition]["check"] ?: error("")) && editMode) {
                    imageCheck.setImageResource(R.drawable.icon_shopping_uncheck)
                    check["check"] = false
                    checkedList[groupPosition][childPosition] = check
                    checkedCount -= 1
                    layoutIng.setBackgroundColor(Color.WHITE)
                    if (checkedCount == 0) {
                        editMode = false
                        deleteButton!!.visibility = View.INVISIBLE
                        toolbar!!.visibility= View.INVISIBLE
                        notifyDataSetChanged()
                    }
                } else if (editMode) {
                    imageCheck.setImageResource(R.drawable.icon_shopping_checked)
                    check["check"] = true
                    checkedList[groupPosition][childPosition] = check
                    checkedCount += 1
                    layoutIng.setBackgroundColor(ContextCompat.getColor(context, R.color.text15))
                }

            }

            // A long press always leaves the row selected. checkedCount rises and the phone
            // vibrates for 100 ms only when the row was unselected before, so pressing an already
            // selected row does not count it twice.
            layoutIng.setOnLongClickListener {
                val checkLong = HashMap<String, Boolean>()
                    if (!(checkedList[groupPosition][childPosition]["check"] ?: error(""))) {
                        checkLong["check"] = true
                        checkedList[groupPosition][childPosition] = checkLong
                        editMode = true
                        checkedCount += 1
                        deleteButton!!.visibility = View.VISIBLE
                        toolbar!!.visibility= View.VISIBLE
                        val vibe = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        vibe.vibrate(100)
                    } else {
                        checkLong["check"] = true
                        checkedList[groupPosition][childPosition] = checkLong
                        editMode = true
                        deleteButton!!.visibility = View.VISIBLE
                        toolbar!!.visibility= View.VISIBLE
                    }
                layoutIng.setBackgroundColor(ContextCompat.getColor(context, R.color.text15))
                    notifyDataSetChanged()
                    false
                }



            textView.text = ingredientsList[groupPosition][childPosition]["ingredient"].toString()
            return convertView

        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return ingredientsList[groupPosition].size
        }

        override fun getGroup(groupPosition: Int): Any {
            return groupList[groupPosition]
        }

        override fun getGroupCount(): Int {
            return groupList.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        /**
         * Binds a recipe header with its name and loads the image of the first recipe whose title
         * equals that name. If no title matches, no image is loaded.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {

            var mConvertView = convertView
            if (mConvertView == null) {
                val inflater = context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                mConvertView = inflater.inflate(R.layout.item_top_shoppinglist, null)
            }
            // An empty click listener makes the header consume taps.
            mConvertView!!.setOnClickListener { }

            val nameRecipe = mConvertView.findViewById<TextView>(R.id.nameOfRecipe)
            val recipeImage = mConvertView.findViewById<CircleImageView>(R.id.imageRecipe)
            nameRecipe.text = groupList[groupPosition]["recipeName"].toString()
            // Recipes are loaded into HomeActivity's shared field only while it is still null, and
            // then searched one by one by title.
            if (HomeActivity.recipes == null) {
                val recipeLoader = RecipeLoader(
                    context
                )
                HomeActivity.recipes = recipeLoader.loadRecipes()
            }
            for (i in HomeActivity.recipes.indices) {
                if (HomeActivity.recipes[i].title == groupList[groupPosition]["recipeName"].toString()) {
                    val id = HomeActivity.recipes[i].number.toString()
                    loadImage(id, recipeImage)
                    break
                }
            }
            return mConvertView

        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }
    }

    /**
     * Builds the URL from two string resources plus images/img<formatted id>.jpg, and loads it
     * with Glide at 256 by 256. The memory cache is skipped and the transformed image is cached on
     * disk.
     */
    fun loadImage(id: String, imageView: ImageView) {
        val url = (getString(R.string.url_for_recipes) + getString(R.string.path_to_database)
                + "images/img" + formatRecipeId(id) + ".jpg")
        val options = RequestOptions()
            .placeholder(R.drawable.empty_image)
            .centerCrop()
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .override(256, 256)
        Glide.with(this)
            .load(url)
            .apply(options)
            .into(imageView)
    }

    // Pads the id to six digits; outside the listed languages the first zero becomes 5 unless it starts with 5.
    fun formatRecipeId(id: String): String {
        // Each of the five checks adds one zero while the id is shorter than six. A one-character
        // id reaches exactly six this way, for example 42 becomes 000042. An id of six or more
        // characters is left unchanged.
        var id = id
        if (id.length < 6) {
            id = "0$id"
        }
        if (id.length < 6) {
            id = "0$id"
        }
        if (id.length < 6) {
            id = "0$id"
        }
        if (id.length < 6) {
            id = "0$id"
        }
        if (id.length < 6) {
            id = "0$id"
        }
        return if (language == "uk" || language == "ru" || language == "kk"
            || language == "az" || language == "be" || id.startsWith("5")
        ) {
            id
        } else {
            // Only the first zero is replaced. "100" becomes "000100" and then "500100".
            id.replaceFirst("0".toRegex(), "5")
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded from the stored file every time this runs, then the listener is
        // attached if a user is signed in. The reload drops every check, so edit mode is left.
        loadIngredients()
        editMode = false
        checkedCount = 0
        adapter = ShoppingListAdapter(context, groupList)
        listView?.setAdapter(adapter)
        user = auth?.currentUser
        if (user != null) {
            listenForChanges()
        }
        for (i in groupList.indices) {
            listView?.expandGroup(i)
        }
        // The button and toolbar follow editMode, which was reset to false above.
        deleteButton!!.visibility = if (editMode) View.VISIBLE else View.INVISIBLE
        toolbar!!.visibility  = if (editMode) View.VISIBLE else View.INVISIBLE
    }

    override fun onPause() {
        super.onPause()
        // onResume attaches a new listener each time, so the one it attached is removed here.
        shoppingListener?.let { shoppingRef?.removeEventListener(it) }
    }

}
