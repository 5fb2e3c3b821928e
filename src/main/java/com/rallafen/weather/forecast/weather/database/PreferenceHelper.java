/*
 * The app's settings on the default SharedPreferences. Booleans are kept as the strings
 * "true"/"false", so getStringKey and getBooleanSPR read the same value whichever of them wrote it.
 * Objects are kept as Gson JSON. Saving a list unit index (key_*_unit) also saves its unit name
 * under the key the radar reads (WIND_SPEED_UNIT, PRESSURE_UNIT, PRECIPITATION_UNIT). Also keeps
 * the ad show times with their limits: open-app ad every 10 minutes, gift ad every 2 minutes.
 */
package com.rallafen.weather.forecast.weather.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferenceHelper {
    private static final long OPEN_APP_AD_INTERVAL = 10 * 60 * 1000L;
    private static final long GIFT_AD_INTERVAL = 2 * 60 * 1000L;
    // On until first written: the first-run GPS prompt and the current-location page.
    private static final List<String> ON_BY_DEFAULT = Arrays.asList("KEY_FIRT_SETTINGS", "KEY_CURRENT_LOCATION");
    // List unit index -> {radar key, name for index 0, 1, ...}; a larger index takes the last name.
    private static final Map<String, String[]> UNIT_NAMES = new HashMap<>();

    static {
        UNIT_NAMES.put("key_wind_speed_unit", new String[]{"WIND_SPEED_UNIT", "Kmh", "Mph", "Ms"});
        UNIT_NAMES.put("key_pressure_unit", new String[]{"PRESSURE_UNIT", "mmHg", "hPa", "atm", "mbar"});
        UNIT_NAMES.put("key_precipitation_unit", new String[]{"PRECIPITATION_UNIT", "mm", "in"});
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, ON_BY_DEFAULT.contains(key));
    }

    public boolean getBooleanSPR(String key, Context context, boolean defValue) {
        String value = prefs(context).getString(key, null);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        return getIntSPR(key, context, 0);
    }

    public static int getIntSPR(String key, Context context, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        SharedPreferences.Editor editor = prefs(context).edit().putInt(key, value);
        String[] names = UNIT_NAMES.get(key);
        if (names != null && value >= 0) {
            editor.putString(names[0], names[Math.min(value + 1, names.length - 1)]);
        }
        editor.apply();
    }

    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = prefs(context).getString(key, null);
        try {
            return json == null ? null : new Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    /**
     * Records which cached weather must be reloaded (ApplicationModules.IS_NEED_UPDATE_CURRENT for
     * the current location).
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, int value) {
        saveIntSPR("KEY_WEATHER_DATA_CUR_ALL_CHANGE", value, context);
    }

    public static boolean canShowAdsOPA(Context context) {
        return System.currentTimeMillis() - prefs(context).getLong("KEY_TIME_SHOW_ADS_OPA", 0) >= OPEN_APP_AD_INTERVAL;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_OPA", time).apply();
    }

    public static boolean canShowAdsGift(Context context) {
        return System.currentTimeMillis() - prefs(context).getLong("KEY_TIME_SHOW_ADS_GIFT", 0) >= GIFT_AD_INTERVAL;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        prefs(context).edit().putLong("KEY_TIME_SHOW_ADS_GIFT", time).apply();
    }

    public static String getWidgetIDUpdateDate(Context context) {
        return getStringKey("KEY_WIDGET_ID_UPDATE_DATE", context);
    }

    public static void saveWidgetIDUpdateDate(Context context, String value) {
        saveStringSPR("KEY_WIDGET_ID_UPDATE_DATE", value, context);
    }

    public static String getApiKeyFindLocation(Context context) {
        return getStringKey("KEY_API_KEY_FIND_LOCATION", context);
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR("KEY_API_KEY_FIND_LOCATION", apiKey, context);
    }

    public static String getRadarType(Context context) {
        return getStringKey("KEY_RADAR_TYPE", context);
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR("KEY_RADAR_TYPE", type, context);
    }
}
