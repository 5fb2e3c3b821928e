/*
 * Keeps GeoPlace objects in one JSON object stored under the shared-preference key "GEO_PLACES",
 * and loads delimited city text into the database through ApplicationModules. savePlace serializes
 * a place with Gson and adds it in the background, while loadPlace reads the same key
 * synchronously and rebuilds the object, so both must build the coordinate key in the same way.
 * seedLocalCities picks a city data string by name and passes it to insertLocalCities. That method
 * and insertFamousCities each parse "[dev]"- and ";"-delimited text into a model list and hand the
 * whole list to the database in one call.
 */
package com.rallafen.weather.forecast.weather.helpers;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.models.FamousCity;
import com.rallafen.weather.forecast.weather.models.GeoPlace;
import com.rallafen.weather.forecast.weather.models.LocalCity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaceCache {

    // Places are cached as a JSON object keyed by "latitude,longitude".
    public static void savePlace(@NonNull final Context context, @NonNull final GeoPlace place) {
        // The read-modify-write runs on the serial executor, so saves started together run one
        // after the other and each keeps the other's entry.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                // The "{}" default lets the first save start from an empty object instead of
                // failing to parse.
                String places = SharedPreference.getString(context, "GEO_PLACES", "{}");
                try {
                    JSONObject jsonObject = new JSONObject(places);
                    StringBuilder key = new StringBuilder();
                    key.append(place.latitude);
                    key.append(",");
                    key.append(place.longitude);
                    // Keys that already exist are left alone, so the first place saved for a
                    // coordinate pair is kept and later saves for that pair do nothing. trim
                    // strips only outer whitespace, so the key is otherwise the exact text of both
                    // fields, e.g. "10.5,20.25".
                    if (!jsonObject.has(key.toString().trim())) {
                        // Turning the Gson output into a JSONObject nests the place as an object
                        // rather than as a quoted string, which is the shape getJSONObject in
                        // loadPlace expects.
                        JSONObject jsonPlace = new JSONObject(new Gson().toJson(place));
                        DebugLog.loge("Save Place:\n" + jsonPlace.toString());
                        jsonObject.put(key.toString().trim(), jsonPlace);
                        SharedPreference.setString(context, "GEO_PLACES", jsonObject.toString());
                    }
                } catch (Exception e) {
                    // A stored value that is not valid JSON ends up here, so nothing is written
                    // and that value stays as it was.
                    DebugLog.loge(e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Returns null when the key is absent or the stored text fails to parse. The lookup is an
     * exact string match, so the arguments must have the same text form as the saved fields:
     * "10.5" and "10.50" give different keys.
     */
    public static GeoPlace loadPlace(@NonNull final Context context, String latitude, String longitude) {
        StringBuilder key = new StringBuilder();
        String places = SharedPreference.getString(context, "GEO_PLACES", "{}");
        key.append(latitude);
        key.append(",");
        key.append(longitude);
        try {
            JSONObject jsonObject = new JSONObject(places);
            if (jsonObject.has(key.toString().trim())) {
                JSONObject place = jsonObject.getJSONObject(key.toString().trim());
                Type type = new TypeToken<GeoPlace>() {
                }.getType();
                GeoPlace geoPlace = new Gson().fromJson(String.valueOf(place), type);
                DebugLog.loge("Get Place:\n" + place);
                return geoPlace;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return null;
    }

    // Inserts the local cities for a known name once, only while none are stored yet.
    public static void seedLocalCities(Context context, String city) {
        try {
            if (context != null && city != null && !city.isEmpty()) {
                // Matching ignores case. The first match ends the method whether or not anything
                // was inserted, and a name missing from the table does nothing.
                for (int i = 0; i < CityNameTable.NAMES.length; i++) {
                    if (CityNameTable.NAMES[i].equalsIgnoreCase(city)) {
                        List<LocalCity> savedCities = ApplicationModules.getInstance().getLocalCities(context);
                        // Any stored local city stops seeding, so repeated calls never add
                        // duplicates; a null list is treated like an empty one.
                        if (savedCities != null && !savedCities.isEmpty()) {
                            return;
                        }
                        String cityLocalFiles = WeatherUtils.getLocalCitiesData(context, city);
                        insertLocalCities(context, cityLocalFiles);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    // Entries are separated by "[dev]"; fields by ';' as: ?;country;city;latitude;longitude.
    public static void insertFamousCities(Context context, String contents) {
        try {
            DebugLog.logd("insertFamousCities: \n" + contents);
            if (context != null && contents != null && !contents.isEmpty()) {
                // The brackets are escaped because split takes a regex. split drops trailing empty
                // items, so a final "[dev]" adds no entry.
                String[] items = contents.split("\\[dev\\]");
                List<FamousCity> famousCities = new ArrayList<>();
                for (int i = 0; i < items.length; i++) {
                    try {
                        String[] contentArr = items[i].split("\\;");
                        // Field 0 is never read, and quotes are stripped from each field that is
                        // used.
                        String country = contentArr[1].replaceAll("\"", "");
                        String cityName = contentArr[2].replaceAll("\"", "");
                        String fullName = cityName + ", " + country;
                        double latitude = Double.parseDouble(contentArr[3].replaceAll("\"", ""));
                        double longitude = Double.parseDouble(contentArr[4].replaceAll("\"", ""));
                        // Example: fields "France";"Paris" give "Paris, France", but
                        // "Singapore";"Singapore" give just "Singapore".
                        if (cityName.equals(country)) {
                            fullName = country;
                        }
                        FamousCity famousCity = new FamousCity();
                        famousCity.address_name = fullName;
                        famousCity.search_name = WeatherUtils.toSearchName(fullName);
                        famousCity.city_name = cityName;
                        famousCity.country_name = country;
                        famousCity.latitude = latitude;
                        famousCity.longitude = longitude;
                        famousCities.add(famousCity);
                    } catch (NumberFormatException e) {
                        DebugLog.loge(e);
                    }
                }
                // The whole list goes to the database in one call, even when every item was
                // skipped and the list is empty.
                ApplicationModules.getInstance().insertFamousCity(context, famousCities);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Parses the same format as insertFamousCities but does not collapse equal names, so
     * "Singapore";"Singapore" stays "Singapore, Singapore".
     */
    public static void insertLocalCities(Context context, String cityData) {
        try {
            if (context != null && cityData != null && !cityData.isEmpty()) {
                String[] items = cityData.split("\\[dev\\]");
                List<LocalCity> localCities = new ArrayList<>();
                for (int i = 0; i < items.length; i++) {
                    try {
                        String[] contentArr = items[i].split("\\;");
                        String country = contentArr[1].replaceAll("\"", "");
                        String cityName = contentArr[2].replaceAll("\"", "");
                        String fullName = cityName + ", " + country;
                        double latitude = Double.parseDouble(contentArr[3].replaceAll("\"", ""));
                        double longitude = Double.parseDouble(contentArr[4].replaceAll("\"", ""));
                        LocalCity localCity = new LocalCity();
                        localCity.address_name = fullName;
                        localCity.search_name = WeatherUtils.toSearchName(fullName);
                        localCity.city_name = cityName;
                        localCity.country_name = country;
                        localCity.latitude = latitude;
                        localCity.longitude = longitude;
                        localCities.add(localCity);
                    } catch (NumberFormatException e) {
                        // As in insertFamousCities, an item with too few fields reaches the outer
                        // catch instead, and the whole batch is dropped.
                        DebugLog.loge(e);
                    }
                }
                ApplicationModules.getInstance().insertLocalCities(context, localCities);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
