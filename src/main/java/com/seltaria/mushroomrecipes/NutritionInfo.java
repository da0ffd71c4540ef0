/*
 * Holds one ingredient's nutrition values as text and builds lists of them from a JSON array. The
 * companion's parseIngredients walks the array, turns each object into a NutritionInfo through
 * parseIngredient, and returns them in array order.
 */
package com.seltaria.mushroomrecipes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NutritionInfo {
    /**
     * Static parsing helpers, reached as NutritionInfo.Companion.
     */
    public static final Companion Companion = new Companion();
    private final String name;
    private final String protein;
    private final String fat;
    private final String carbs;
    private final String kcal;

    public final String getName() {
        return this.name;
    }

    public final String getProtein() {
        return this.protein;
    }

    public final String getFat() {
        return this.fat;
    }

    public final String getCarbs() {
        return this.carbs;
    }

    public final String getKcal() {
        return this.kcal;
    }

    /**
     * Values are stored as given, without parsing or checks; all five are strings, including the
     * numeric ones.
     */
    public NutritionInfo(String name, String prot, String fat, String carb, String kcal) {
        super();
        this.name = name;
        this.protein = prot;
        this.fat = fat;
        this.carbs = carb;
        this.kcal = kcal;
    }

    public static final class Companion {
        /**
         * Each field falls back to an empty string when its key is absent, and the carbs value is
         * read from the key "carbo".
         */
        private final NutritionInfo parseIngredient(JSONObject obj) {
            String name = obj.optString("name", "");
            String prot = obj.optString("protein", "");
            String fat = obj.optString("fat", "");
            String carb = obj.optString("carbo", "");
            String kcal = obj.optString("kcal", "");
            return new NutritionInfo(name, prot, fat, carb, kcal);
        }

        // Entries that are not JSON objects are skipped
        public final ArrayList<NutritionInfo> parseIngredients(JSONArray array) {
            ArrayList<NutritionInfo> ingredients = new ArrayList<>();
            int length = array.length();
            // Example: [{"name":"x"}, 5, {"name":"y"}] yields two entries, x and y.
            for (int index = 0; index < length; index++) {
                try {
                    JSONObject obj = array.getJSONObject(index);
                    ingredients.add(this.parseIngredient(obj));
                } catch (JSONException e) {
                }
            }

            return ingredients;
        }

        private Companion() {
        }
    }
}
