/*
 * Keeps every recipe in one list and the current matches in a second list whose titles are fed to
 * the adapter in the same order, so a tapped row's position indexes straight into foundRecipes.
 * Every query change or submit reruns find, which rebuilds both lists. onCreate calls find last,
 * so the list starts filled.
 */
package com.seltaria.mushroomrecipes

import android.graphics.Color
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

/**
 * Finds recipes whose title contains the typed text, ignoring case. An empty search shows all
 * recipes; a tap opens the recipe the way HomeActivity.openRecipe does.
 */
class FindActivity : AppCompatActivity() {

    /**
     * Replaced in onCreate by whatever RecipesListActivity.recipes returns: either the shared list
     * or a freshly loaded one.
     */
    private var recipes = ArrayList<Recipe>()
    private val foundRecipes = ArrayList<Recipe>()
    /**
     * Null until onCreate sets it, so calling find earlier would throw on the !! below.
     */
    private var adapter: ArrayAdapter<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar.setTitleTextColor(Color.BLACK)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        recipes = RecipesListActivity.recipes(this)

        val listView = findViewById<ListView>(R.id.foundList)
        // The adapter is given its own mutable list because find clears and refills it on every
        // query.
        adapter = ArrayAdapter(this, R.layout.item_recipe_title, ArrayList<String>())
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> RecipesListActivity.openRecipe(this, foundRecipes[position]) }

        val searchView = findViewById<SearchView>(R.id.searchRecipe)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                find(query)
                // Returning false lets the SearchView also carry out its default action; the list
                // was already refiltered by find.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                find(newText)
                return false
            }
        })
        // Every title contains the empty string, so this first pass copies all recipes into
        // foundRecipes.
        find("")
    }

    fun find(text: String) {
        foundRecipes.clear()
        for (recipe in recipes) {
            // For example, the query "SOUP" matches a title such as "Mushroom soup", because case
            // is ignored.
            if (recipe.title.contains(text, ignoreCase = true)) foundRecipes.add(recipe)
        }
        // The adapter is cleared before it is refilled, so rows from the previous query never
        // remain next to the new matches.
        adapter!!.clear()
        adapter!!.addAll(foundRecipes.map { it.title })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
