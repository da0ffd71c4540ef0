package com.seltaria.mushroomrecipes

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Lists the titles of one category's recipes. HomeActivity.openCategory passes the category in
 * the "numCategory" extra; a tap opens the recipe the way HomeActivity.openRecipe does.
 */
class RecipesListActivity : AppCompatActivity() {

    private val categoryTitles = intArrayOf(R.string.textCategory1, R.string.textCategory2,
        R.string.textCategory3, R.string.textCategory4)
    private var categoryRecipes = ArrayList<Recipe>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipes_list)

        val numCategory = intent.getIntExtra("numCategory", 0)
        setupToolbar(numCategory)

        for (recipe in recipes(this)) {
            if (recipe.category == numCategory) categoryRecipes.add(recipe)
        }

        val listView = findViewById<ListView>(R.id.recipesList)
        listView.adapter = ArrayAdapter(this, R.layout.item_recipe_title, categoryRecipes.map { it.title })
        listView.setOnItemClickListener { _, _, position, _ -> openRecipe(this, categoryRecipes[position]) }
    }

    private fun setupToolbar(numCategory: Int) {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        if (numCategory in categoryTitles.indices) toolbar.title = getText(categoryTitles[numCategory])
        toolbar.setTitleTextColor(Color.BLACK)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    companion object {
        /** The shared list when HomeActivity has loaded it; otherwise it is read here. */
        fun recipes(context: Context): ArrayList<Recipe> =
            if (HomeActivity.recipes.isEmpty()) RecipeLoader(context).loadRecipes() else HomeActivity.recipes

        /** Opens the recipe the way HomeActivity.openRecipe does: a one-recipe list in "numRecipe". */
        fun openRecipe(context: Context, recipe: Recipe) {
            val intent = Intent(context, RecipeActivity::class.java)
            val mRecipe = ArrayList<Recipe>()
            mRecipe.add(recipe)
            intent.putExtra("numRecipe", mRecipe)
            context.startActivity(intent)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
