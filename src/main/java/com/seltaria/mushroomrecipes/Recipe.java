/*
 * Immutable recipe record plus one shared parser that turns a JSON array into a list of recipes.
 * The parser reads each element's fields by key, falling back to an empty string or 0. It skips
 * elements that are not JSON objects and keeps the rest in their original order.
 */
package com.seltaria.mushroomrecipes;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final Strings and ints set only by the constructor, so the whole object
 * serializes and never changes after creation.
 */
public final class Recipe implements Serializable {

    private final String title;
    private final int category;
    private final String ingredients;
    private final String direction;
    private final int number;
    private final int meal;
    private final String author;

    public Recipe(String title, int category, String ingredients, String direction, int number, int meal,
           int addedSign, String author) {
        this.title = title;
        this.category = category;
        this.ingredients = ingredients;
        this.direction = direction;
        this.number = number;
        this.meal = meal;
        this.author = author;
    }

    public final String getAuthor() {
        return author;
    }

    public final int getCategory() {
        return category;
    }

    public final String getDirection() {
        return direction;
    }

    public final String getIngredients() {
        return ingredients;
    }

    public final int getMeal() {
        return meal;
    }

    public final int getNumber() {
        return number;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * RecipeParser's constructor is private, so outside Recipe this instance is the only parser
     * available.
     */
    public static final RecipeParser parser = new RecipeParser();

    public static final class RecipeParser {

        /**
         * The array must be non-null, since length() is called on it. Missing keys give "" or 0,
         * and optInt also returns 0 for a value it cannot convert to an int.
         */
        public final ArrayList<Recipe> parseRecipes(JSONArray array) {
            final String EMPTY_STRING = "";
            final int DEFAULT_VALUE = 0;
            ArrayList<Recipe> recipeList = new ArrayList<>();
            int length = array.length();
            if (length > 0) {
                int i = 0;
                // Walks indices 0 to length-1, with j as the next index; for length 3 it handles
                // 0, 1 and 2 and returns once j reaches 3.
                do {
                    int j = i + 1;
                    try {
                        // getJSONObject throws JSONException for a non-object element; the empty
                        // catch below skips that element and the loop continues.
                        JSONObject jsonObject = array.getJSONObject(i);
                        String title = jsonObject.optString("title", EMPTY_STRING);
                        int category = jsonObject.optInt("category", DEFAULT_VALUE);
                        String ingredients = jsonObject.optString("ingredients", EMPTY_STRING);
                        String direction = jsonObject.optString("direction", EMPTY_STRING);
                        int number = jsonObject.optInt("number", DEFAULT_VALUE);
                        int meal = jsonObject.optInt("meal", DEFAULT_VALUE);
                        int addedSign = jsonObject.optInt("new", DEFAULT_VALUE);
                        String author = jsonObject.optString("author", EMPTY_STRING);
                        Recipe recipe = new Recipe(title, category, ingredients, direction, number, meal, addedSign, author);
                        recipeList.add(recipe);
                    } catch (JSONException ignored) {
                    }
                    if (j >= length)
                        return recipeList;

                    i = j;
                } while (true);
            }
            return recipeList;
        }

        private RecipeParser() {
        }
    }
}
