package com.seltaria.mushroomrecipes

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import com.joooonho.SelectableRoundedImageView
import java.util.Locale
import java.util.Random

class HomeFragment : Fragment() {
    private var rootView: View? = null

    // Score variables
    var ratingCount = 0
    var averageStar = 0f

    // Context and parts of design
    lateinit var fragmentContext: Context
    private var numDay = 0
    private var adapter: HomeAdapter? = null
    private var recyclerView: RecyclerView? = null
    lateinit var metrics: DisplayMetrics

    var database: DatabaseReference? = null
    /**
     * The same key is read as the literal "TITLE" in HomeAdapter, so the two must stay equal.
     */
    private var titleKey = "TITLE"

    // List of ID's for display on the Home page
    var recipeIds: Array<IntArray> = arrayOf()

    // Rating counts and average stars of the recipes on the Home page
    var ratingCounts: Array<IntArray> = arrayOf()
    var starRatings: Array<FloatArray> = arrayOf()
    private var categoryData = ArrayList<HashMap<String, Any>>()

    // Indexes of the recipes grouped by category
    private val recipeIndexGroup0 = ArrayList<Int>()
    private val recipeIndexGroup1 = ArrayList<Int>()
    private val recipeIndexGroup2 = ArrayList<Int>()
    private val recipeIndexGroup3 = ArrayList<Int>()

    // Language of the app
    private var language = ""

    /**
     * The order of these titles must match the category numbers 0..3 used in recipeIds and
     * openCategory.
     */
    private fun setupCategories() {
        // Add category names for the Home screen
        categoryData.clear()
        categoryData.add(HashMap<String, Any>().apply {
            this[titleKey] = getText(R.string.textCategory1)
        })
        categoryData.add(HashMap<String, Any>().apply {
            this[titleKey] = getText(R.string.textCategory2)
        })
        categoryData.add(HashMap<String, Any>().apply {
            this[titleKey] = getText(R.string.textCategory3)
        })
        categoryData.add(HashMap<String, Any>().apply {
            this[titleKey] = getText(R.string.textCategory4)
        })

        // Access main RecyclerVIew
        recyclerView = rootView!!.findViewById(R.id.recycleView)
        // Set Fixed Size
        recyclerView?.setHasFixedSize(true)
        // Set layout manager
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(fragmentContext)
        recyclerView?.layoutManager = mLayoutManager
        // Set adapter
        adapter = HomeAdapter(categoryData)
        recyclerView?.adapter = adapter
        // Scroll to the top automatically
        recyclerView?.scrollToPosition(0)
    }

    /**
     * Draws without replacement, so the five recipes in a category are distinct. Each group must
     * hold at least five indexes, or nextInt gets a bound of 0 and throws
     * IllegalArgumentException. The groups are used up here, so calling this again needs
     * groupRecipesByType to refill them first.
     */
    private fun shuffleRecipes() {
        // Select random recipes from each category on the Home screen
        for (i in 0 until recipeIds[0].size) {
            val index = Random().nextInt(recipeIndexGroup0.size)
            recipeIds[0][i] = recipeIndexGroup0[index]
            recipeIndexGroup0.removeAt(index)
        }

        for (i in 0 until recipeIds[1].size) {
            val index = Random().nextInt(recipeIndexGroup1.size)
            recipeIds[1][i] = recipeIndexGroup1[index]
            recipeIndexGroup1.removeAt(index)
        }

        for (i in 0 until recipeIds[2].size) {
            val index = Random().nextInt(recipeIndexGroup2.size)
            recipeIds[2][i] = recipeIndexGroup2[index]
            recipeIndexGroup2.removeAt(index)
        }

        for (i in 0 until recipeIds[3].size) {
            val index = Random().nextInt(recipeIndexGroup3.size)
            recipeIds[3][i] = recipeIndexGroup3[index]
            recipeIndexGroup3.removeAt(index)
        }
    }

    private fun groupRecipesByType() {
        val recipes = HomeActivity.recipes
        for (i in recipes.indices) {
            when (recipes[i].category) {
                // Recipes with a category outside 0..3 never appear on this screen. Group entries
                // are positions in HomeActivity.recipes.
                0 -> recipeIndexGroup0.add(i)
                1 -> recipeIndexGroup1.add(i)
                2 -> recipeIndexGroup2.add(i)
                3 -> recipeIndexGroup3.add(i)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is built once per fragment instance and reused on later calls. This keeps the
        // shuffled recipes and loaded ratings when returning to this screen.
        if (rootView == null) {
            // Inflating without a parent means the root's layout params from the XML are not
            // applied.
            rootView = inflater.inflate(R.layout.fragment_home, null)
            fragmentContext = context!!

            language = Locale.getDefault().language

            metrics = resources.displayMetrics

            // The recipe list is shared through HomeActivity and loaded only on first use.
            // Grouping and the random pick both depend on it being set.
            if (HomeActivity.recipes == null) HomeActivity.recipes = RecipeLoader(fragmentContext).loadRecipes()
            groupRecipesByType()
            // The recipe of the day is chosen from all recipes, not from one category.
            numDay = Random().nextInt(HomeActivity.recipes!!.size)

            // Four rows for the four categories and five slots per row. These must exist before
            // shuffling and before any row is bound. Counts and stars stay 0 until their queries
            // answer.
            recipeIds = Array(4) { IntArray(5) }
            ratingCounts = Array(4) { IntArray(5) }
            starRatings = Array(4) { FloatArray(5) }
            shuffleRecipes()
            setupCategories()

            // Load the rating of the recipe of the day
            database = FirebaseDatabase.getInstance().reference
            val postsRef: Query = database!!.child(getText(R.string.name_database_posts).toString())
                .child("user-posts")
                .child(formatRecipeId(numDay.toString()))
            postsRef.keepSynced(true)
            postsRef.addValueEventListener(
                object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val postCount = dataSnapshot.childrenCount.toInt()
                        if (postCount > 0) {
                            var stars = 0F
                            val data = (dataSnapshot.value as Map<*, *>?)!!
                            val array: Array<Any?> = data.values.toTypedArray()
                            // The loop reads postCount entries from the map's values, so postCount
                            // must not exceed the map's size. Entries without starCount still
                            // count in the divisor. For example, stars 5, 4 and one missing give 9
                            // / 3 = 3.0.
                            for (i in 0 until postCount) {
                                val item = array[i] as HashMap<*, *>
                                item["starCount"]?.let { stars += (it as Long).toFloat() }

                            }
                            // Both fields stay 0 when the recipe has no posts.
                            ratingCount = postCount
                            averageStar = stars / postCount

                            adapter!!.notifyItemChanged(0)
                        }
                    }

                    // Handles cancelled case
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })
        }
        // Obtain the FirebaseAnalytics instance
        val analytics = FirebaseAnalytics.getInstance(
            fragmentContext
        )
        val params = Bundle()
        // Save name of visited screen
        params.putString("full_text", "home screen")
        // Keep track of screen visits
        analytics.logEvent("home_screen", params)
        return rootView
    }

    fun loadRecipeImage(id: String, image: ImageView, context: Context) {
        // For example, "500042" gives a link ending in "images/img500042.jpg" after the two
        // resource prefixes.
        val parsedID = formatRecipeId(id)
        val url = "${context.getText(R.string.url_for_recipes)}${context.getText(R.string.path_to_database)}" + "images/img$parsedID.jpg"

        // Get image from the link and save it in app memory
        Glide.with(this)
            .load(url)
            .apply(RequestOptions()
                .placeholder(R.drawable.empty_image)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(256, 256))
            .into(image)
    }

    /**
     * Pads the id with leading zeros to six characters. Ids of six or more characters are not
     * padded or cut. For example, "42" becomes "000042", and then "500042" when the language rule
     * applies. "1005" becomes "001005" and then "501005". Applying it twice gives the same result,
     * because the result starts with 5, so passing an already formatted id to it again is harmless.
     */
    fun formatRecipeId(id: String): String {
        // Make id's length straight
        var id = id
        // Make recipe ID's uniform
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
        // Outside these languages, the first zero becomes 5 unless the id already starts with 5
        return if (!(language == "uk" || language == "ru" || language == "kk" || language == "az" || language == "be" || id.startsWith(
                "5"
            ))
        ) id.replaceFirst("0".toRegex(), "5") else id
    }

    // The adapter for Home page fragment
    inner class HomeAdapter(private val items: ArrayList<HashMap<String, Any>>?) :
        RecyclerView.Adapter<HomeAdapter.HomeViewHolder>() {
        val topViewType = 1
        private var recycledViewPool: RecyclerView.RecycledViewPool? = null
        fun setRecycledViewPool(recycledViewPool: RecyclerView.RecycledViewPool?) {
            this.recycledViewPool = recycledViewPool
        }

        override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
            if (position > 0) {
                // Shifts past the header row, so i indexes categoryData, recipeIds and
                // openCategory.
                val i = position - 1
                // Set text to the More button in every category.
                holder.moreButton!!.text = getText(R.string.textMore)
                holder.moreButton!!.setOnClickListener {
                    // Open category page on the main activity.
                    (activity as HomeActivity).openCategory(i)
                }
                // Setup category names
                holder.categoryName!!.text = items!![i]["TITLE"] as CharSequence?

                // Handle recipe recycler views for categories on the Home page.
                val mIds = ArrayList(listOf(i, i, i, i, i))
                holder.recyclerView!!.setHasFixedSize(true)
                holder.recyclerView!!.setRecycledViewPool(recycledViewPool)

                // Horizontal layout manager for the recipes of a category
                val manager =
                    LinearLayoutManager(fragmentContext, LinearLayoutManager.HORIZONTAL, false)
                manager.setInitialPrefetchItemCount(3)
                holder.recyclerView!!.layoutManager = manager
                // Adapter for recipe recycler views of every category.
                val mAdapter = CategoryRecipeAdapter(mIds)
                holder.recyclerView!!.adapter = mAdapter
                // Load score for every recipe
                for (j in 0..4) {
                    val posText = formatRecipeId(recipeIds[i][j].toString())
                    val postsRef: Query = database!!.child(getText(R.string.name_database_posts).toString())
                        .child("user-posts")
                        .child(posText)
                    postsRef.keepSynced(true)
                    postsRef.addValueEventListener(
                        object : ValueEventListener {
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                val postCount = dataSnapshot.childrenCount.toInt()
                                if (postCount > 0) {
                                    var stars = 0F
                                    val data = (dataSnapshot.value as Map<*, *>?)!!
                                    val array: Array<Any?> = data.values.toTypedArray()
                                    // Same averaging as the recipe of the day. Results land in
                                    // slot j of row i, and the slot stays 0 when there are no
                                    // posts.
                                    for (k in 0 until postCount) {
                                        val item = array[k] as HashMap<*, *>
                                        item["starCount"]?.let { stars += (it as Long).toFloat() }

                                    }
                                    ratingCounts[i][j] = postCount
                                    starRatings[i][j] = (stars / postCount)
                                }
                                mAdapter.notifyItemChanged(j)
                            }

                            // Handles cancelled case
                            override fun onCancelled(databaseError: DatabaseError) {}
                        })
                }
            } else if (position == 0) {
                // Change size of day item
                val layoutSize = metrics.heightPixels * 3 / 10
                val params = holder.randomLayout!!.layoutParams
                params.height = layoutSize
                holder.randomLayout!!.layoutParams = params
                // Setup Title
                holder.randomTitle!!.text = HomeActivity.recipes!![numDay].title
                // Setup Image
                val posNum = formatRecipeId(numDay.toString())
                loadRecipeImage(posNum, holder.randomImage!!, fragmentContext)
                // Setup button of Day
                holder.itemView.setOnClickListener {
                    (activity as HomeActivity).openRecipe(formatRecipeId(numDay.toString()))
                }
                // Setup Rating and Kol
                holder.randomKol!!.text = ratingCount.toString()
                holder.randomRating!!.setStar(averageStar)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
            // Create a new view replacing each item of a fragment with two views: top layout and item.
            return if (viewType != topViewType) HomeViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_with_recycleview, parent, false),
                viewType
            ) else HomeViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.top_home_layout, parent, false), viewType
            )
        }

        override fun getItemCount(): Int {
            // Every category is replaced with rules from onBindViewHolder
            if (items == null) return 0
            // Row 0 is the recipe-of-the-day header, so category i is shown at position i + 1.
            // Four categories give 5 rows. An empty list still shows the header.
            return if (items.size != 0) items.size + 1 else 1
        }

        override fun getItemViewType(position: Int): Int {
            // Only the header gets topViewType. Every other row keeps the default type and is
            // inflated as a category row.
            return if (position == 0) topViewType else super.getItemViewType(position)
        }

        // Get links to every component of the single element of the RecyclerView
        // Top component: Day with image and name
        // Original: Category and more button
        inner class HomeViewHolder(v: View, viewType: Int) : RecyclerView.ViewHolder(v) {
            var randomLayout: RelativeLayout? = null
            var categoryName: TextView? = null
            var moreButton: Button? = null
            var recyclerView: RecyclerView? = null
            var randomTitle: TextView? = null
            var randomImage: ImageView? = null
            var randomRating: RatingBar? = null
            var randomKol: TextView? = null

            init {
                if (viewType != topViewType) {
                    categoryName = v.findViewById(R.id.nameCategory)
                    moreButton = v.findViewById(R.id.buttonMore)
                    recyclerView = v.findViewById(R.id.recycleView)
                    // Each new category holder replaces the adapter's pool. Child lists bound
                    // afterwards share whichever pool was created last.
                    setRecycledViewPool(RecyclerView.RecycledViewPool())
                } else {
                    randomTitle = v.findViewById(R.id.titleRandom)
                    randomImage = v.findViewById(R.id.imageRandom)
                    randomRating = v.findViewById(R.id.barRandom)
                    randomKol = v.findViewById(R.id.kolRandom)
                    randomLayout = v.findViewById(R.id.randomLayout)
                }
            }
        }
    }

    // The adapter for the recyclerview for every category
    inner class CategoryRecipeAdapter(private val items: ArrayList<Int>?) : RecyclerView.Adapter<CategoryRecipeAdapter.RecipeViewHolder>() {

        // Replace the contents of each item of a category
        override fun onBindViewHolder(holder: RecipeViewHolder, position: Int) {
            // Load recipe's image, rating, kol, and text
            val posText = formatRecipeId(recipeIds[items!![position]][position].toString())
            loadRecipeImage(posText, holder.recipeImage, fragmentContext)
            holder.recipeText.text = HomeActivity.recipes!![recipeIds[items[position]][position]].title
            holder.recipeRating.setStar(starRatings[items[position]][position])
            holder.recipeKol.text = ratingCounts[items[position]][position].toString()
            holder.recipeLayout.setOnClickListener {
                val activity = activity as HomeActivity
                activity.openRecipe(formatRecipeId(recipeIds[items[position]][position].toString()))
            }
        }

        // Create a new view replacing each item of recycleView of a category
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecipeViewHolder {
            return RecipeViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_for_category, parent, false),
                viewType
            )
        }

        // Each item is replaced with rules from onBindViewHolder
        override fun getItemCount(): Int {
            if (items == null) return 0
            return items.size
        }

        // Get links to every component of the single element of the RecyclerView
        inner class RecipeViewHolder(v: View, viewType: Int) : RecyclerView.ViewHolder(v) {
            val recipeImage: SelectableRoundedImageView = v.findViewById(R.id.imageRecipe)
            val recipeRating: RatingBar = v.findViewById(R.id.ratingBar)
            val recipeKol: TextView = v.findViewById(R.id.textKol)
            val recipeText: TextView = v.findViewById(R.id.textRecipe)
            val recipeLayout: RelativeLayout = v.findViewById(R.id.layout)
        }
    }
}
