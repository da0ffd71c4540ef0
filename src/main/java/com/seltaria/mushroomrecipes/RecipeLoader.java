/*
 * Builds the full recipe list from a bundled raw JSON resource, extended by an update file in the
 * app's data directory when that file exists. The bundled resource, named by the main_file_name
 * string, is always read first. With an update file present, its recipes are parsed and, if any
 * come out, appended after the bundled ones; otherwise only the bundled recipes are returned. Both
 * sources must hold an object with a "Recipes" array. Read or parse failures are logged or printed
 * and become empty results instead of exceptions.
 */
package com.seltaria.mushroomrecipes;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecipeLoader {

    private Context context;

    public RecipeLoader(Context mContext) {
        this.context = mContext;
    }

    public final ArrayList<Recipe> loadRecipes() {

        String fileName = context.getString(R.string.main_file_name);

        String fileNameUpdate = context.getString(R.string.update_name);

        // A name with no raw resource resolves to id 0, and openRawResource then throws
        // Resources.NotFoundException, which nothing here catches.
        InputStream inputStream = context.getResources().openRawResource(context.getResources().getIdentifier(fileName, "raw",
                BuildConfig.APPLICATION_ID));
        Writer writer = new StringWriter();

        BufferedReader reader;
        // The bundled text is read and its stream closed before the update file is checked;
        // parsing happens later in whichever branch runs.
        try {
            reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                writer.write(line);
                line = reader.readLine();
            }
        } catch (Exception e) {
            Log.e("1", "Unhandled exception while using JSONResourceReader", e);
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                Log.e("1", "Unhandled exception while using JSONResourceReader", e);
            }
        }

        //check files
        // Whether this file exists decides the branch. Its name comes from the update_name string
        // resource.
        File updateFile = new File("data/data/" + context.getPackageName() + "/" + fileNameUpdate);
        if (updateFile.exists()) {
            // fis starts as the already-closed bundled stream. If opening the update file fails,
            // reading that closed stream throws and is logged, the update text stays empty, and
            // only the bundled recipes are returned.
            InputStream fis = inputStream;
            try {
                fis = new FileInputStream(updateFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Writer writerUpdate = new StringWriter();

            BufferedReader readerUpdate;
            try {
                readerUpdate = new BufferedReader(
                        new InputStreamReader(fis, "UTF-8"));
                String line = readerUpdate.readLine();
                while (line != null) {
                    writerUpdate.write(line);
                    line = readerUpdate.readLine();
                }
            } catch (Exception e) {
                Log.e("1", "Unhandled exception while using JSONResourceReader", e);
            } finally {
                try {
                    fis.close();
                } catch (Exception e) {
                    Log.e("1", "Unhandled exception while using JSONResourceReader", e);
                }
            }
            String jsonStringUpdate = writerUpdate.toString();

            // Empty or malformed update text leaves these empty defaults, which gives an empty
            // update list.
            JSONArray jsonArrayUpdate = new JSONArray();
            JSONObject jsonObjUpdate = new JSONObject();
            try {
                jsonObjUpdate = new JSONObject(jsonStringUpdate);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonArrayUpdate = jsonObjUpdate.getJSONArray("Recipes");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Recipe.RecipeParser parser = Recipe.parser;
            ArrayList<Recipe> recipeDataUpdate = parser.parseRecipes(jsonArrayUpdate);

            String jsonString = writer.toString();

            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonArray = jsonObj.getJSONArray("Recipes");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Bundled recipes first, then the updated ones
            ArrayList<Recipe> recipeData;
            // No duplicates are removed. With 40 bundled and 5 update recipes the list has 45
            // entries, the update ones at indices 40 to 44, and a recipe present in both sources
            // appears twice.
            if (recipeDataUpdate.size() > 0) {
                recipeData = new ArrayList<>();
                recipeData.addAll(parser.parseRecipes(jsonArray));
                recipeData.addAll(recipeDataUpdate);
                // Only the temporary update list is emptied, after its elements have been copied
                // into recipeData.
                recipeDataUpdate.clear();
            } else {
                recipeData = parser.parseRecipes(jsonArray);
            }
            return recipeData;
        } else {

            // Without an update file, the bundled text is parsed the same way and returned
            // directly.
            String jsonString = writer.toString();

            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonArray = jsonObj.getJSONArray("Recipes");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Recipe.RecipeParser parser = Recipe.parser;
            ArrayList<Recipe> recipeData = parser.parseRecipes(jsonArray);
            return recipeData;
        }
    }
}
