/*
 * Reads the shopping list stored as JSON in shoplist.json in the app's data directory and returns
 * it as a JSONObject. A missing file is first created empty. Read or parse failures are logged or
 * printed, and the empty JSONObject made at the start is returned instead.
 */
package com.seltaria.mushroomrecipes;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShopListLoader {

    private Context context;

    public ShopListLoader(Context mContext) {
        this.context = mContext;
    }

    public final JSONObject loadShopList(){

        JSONObject loadedShopList = new JSONObject();
        File file = new File("data/data/" + context.getApplicationContext().getPackageName() + "/shoplist.json");
        // Because the file is created empty, a first call reads empty text, which fails to parse,
        // so the empty object is returned.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If opening fails, inputStream stays null. The InputStreamReader constructor then throws
        // NullPointerException, which is caught and logged, as is the null close in finally.
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Writer writer = new StringWriter();

        BufferedReader reader;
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
        String jsonString = writer.toString();
        try {
            // Empty text makes the JSONObject constructor throw JSONException, which leaves
            // loadedShopList as the empty default.
            loadedShopList = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return loadedShopList;
    }
}
