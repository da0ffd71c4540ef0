/*
 * Loads a calorie table from a raw JSON resource chosen by the device language and returns its
 * "KcalTab" array. The language codes uk, ru, kk, az and be select kcaltabru, and every other code
 * selects kcaltaben. Read or parse failures are logged or printed, and an empty JSONArray is
 * returned in place of an exception.
 */
package com.seltaria.mushroomrecipes;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KcalTabLoader {

    private Context context;
    public KcalTabLoader (Context mContext) {
        this.context = mContext;
    }

    public final JSONArray loadKcalTable () {

        String lang = Locale.getDefault().getLanguage();
        boolean isUkrainian = lang.equals("uk");
        boolean isRussian = lang.equals("ru");
        boolean isKazakh = lang.equals("kk");
        boolean isAzerbaijani = lang.equals("az");
        boolean isBelarusian = lang.equals("be");
        // These locales use kcaltabru, all others kcaltaben
        String filename = "kcaltaben";
        if(isUkrainian|isBelarusian|isRussian|isAzerbaijani|isKazakh){
            filename = "kcaltabru";
        }

        // getIdentifier resolves the resource name to an id in the app's package. An unknown name
        // gives 0, and openRawResource then throws Resources.NotFoundException, which is not
        // caught here.
        InputStream inputStream = context.getResources().openRawResource(context.getResources().getIdentifier(filename, "raw",
                BuildConfig.APPLICATION_ID));
        Writer writer = new StringWriter();

        BufferedReader reader;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            // readLine drops line breaks, so the lines are joined directly; JSON ignores
            // whitespace between tokens, so parsing is unaffected.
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

        // Both defaults are empty. If parsing fails, the empty object's getJSONArray throws, and
        // the empty array is returned.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonArray = jsonObj.getJSONArray("KcalTab");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }
}
