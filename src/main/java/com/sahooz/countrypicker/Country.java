/*
 * Country record with names under the JSON keys zh, tw and en, a region code, and a numeric code
 * shown with a leading plus. loadCountries parses the code.json asset once into a shared static
 * list. getCurrentCountry searches that list for the device's region.
 */
package com.sahooz.countrypicker;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Country {
    public String nameZh;
    public String nameTw;
    public String nameEn;
    public String locale;
    public int code;

    /**
     * Filled by the first loadCountries call. Every later call returns this same list instance, so
     * changing it changes it for all callers.
     */
    private static ArrayList<Country> countryCache;
    public static ArrayList<Country> loadCountries(Context context) {
        // The cache is assigned before reading. If reading or parsing fails, the partly filled
        // list is kept and returned, and no later call retries.
        if (countryCache == null) {
            countryCache = new ArrayList<>();
        } else {
            return countryCache;
        }
        try {
            InputStream inputStream = context.getResources().getAssets().open("code.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String str = "";
            while ((str = reader.readLine()) != null) {
                stringBuilder.append(str);
            }
            reader.close();
            // Lines are joined without separators. For JSON this only drops whitespace between
            // tokens.
            JSONArray array = new JSONArray(stringBuilder.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Country country = new Country();
                // Each entry needs all five keys. A missing key throws, which ends the loop and
                // keeps the countries added so far.
                country.code = object.getInt("code");
                country.nameZh = object.getString("zh");
                country.nameTw = object.getString("tw");
                country.nameEn = object.getString("en");
                country.locale = object.getString("locale");
                countryCache.add(country);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return countryCache;
    }

    /**
     * Compares the device's region code with each country's locale and returns the first match, or
     * null if none matches.
     */
    public static Country getCurrentCountry(Context context) {
        if (countryCache == null) loadCountries(context);
        String locCountry = context.getResources().getConfiguration().locale.getCountry();
        for (int i = 0; i < countryCache.size(); i++) {
            if (locCountry.equals(countryCache.get(i).locale)) {
                return countryCache.get(i);
            }
        }
        return null;
    }
}
