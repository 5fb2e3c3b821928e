/*
 * Local data of the app: the address list shown in the pager (the current-location entry first,
 * then the saved places), the current address, the forecast cache keyed "lat,lng", the hourly
 * (day) cache keyed by the requested time in epoch seconds, and the city tables used by PlaceCache.
 * Each cached forecast carries its save time in WeatherEntity.updatedTime; the callers decide
 * when it is too old.
 */
package com.rallafen.weather.forecast.weather.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.helpers.GsonHelper;
import com.rallafen.weather.forecast.weather.models.FamousCity;
import com.rallafen.weather.forecast.weather.models.LocalCity;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ApplicationModules {
    /**
     * Value for PreferenceHelper.saveKeyWeatherDataCurAllChange: the current location's weather
     * must be reloaded.
     */
    public static final int IS_NEED_UPDATE_CURRENT = 3;
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static ApplicationModules instance;

    public static synchronized ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    private static SharedPreferences store(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * With the current-location page on (KEY_CURRENT_LOCATION), the list starts with the stored
     * current address, or with a named entry without coordinates while none is known yet.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> list = new ArrayList<>();
        if (new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                current = new Address(context.getString(R.string.txt_current_location), false);
                current.isCurrentAddress = true;
            }
            list.add(current);
        }
        List<Address> saved = Preference.getAddressList(context);
        if (saved != null) {
            list.addAll(saved);
        }
        return list;
    }

    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        if (address != null) {
            address.isCurrentAddress = true;
        }
        return address;
    }

    public WeatherEntity getWeatherData(Context context, String key) {
        return GsonHelper.fromJson(store(context, "weather_data").getString(key, null), WeatherEntity.class);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity entity) {
        store(context, "weather_data").edit().putString(key, new Gson().toJson(entity)).apply();
    }

    public WeatherEntity getHourlyWeatherData(Context context, long time) {
        return GsonHelper.fromJson(store(context, "hourly_weather_data").getString(String.valueOf(time), null), WeatherEntity.class);
    }

    public void saveHourlyWeatherData(Context context, String time, WeatherEntity entity) {
        store(context, "hourly_weather_data").edit().putString(time, new Gson().toJson(entity)).apply();
    }

    /**
     * Drops the hourly data of days that ended: entries whose time is more than a day ago.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences hourly = store(context, "hourly_weather_data");
        SharedPreferences.Editor editor = hourly.edit();
        long oldest = (System.currentTimeMillis() - DAY_MILLIS) / 1000;
        for (String time : hourly.getAll().keySet()) {
            try {
                if (Long.parseLong(time) < oldest) {
                    editor.remove(time);
                }
            } catch (NumberFormatException e) {
                editor.remove(time);
            }
        }
        editor.apply();
    }

    public List<LocalCity> getLocalCities(Context context) {
        return loadList(context, "LOCAL_CITIES", new TypeToken<List<LocalCity>>() {
        }.getType());
    }

    public void insertLocalCities(Context context, List<LocalCity> cities) {
        List<LocalCity> all = getLocalCities(context);
        all.addAll(cities);
        store(context, "city_tables").edit().putString("LOCAL_CITIES", new Gson().toJson(all)).apply();
    }

    public void insertFamousCity(Context context, List<FamousCity> cities) {
        List<FamousCity> all = loadList(context, "FAMOUS_CITIES", new TypeToken<List<FamousCity>>() {
        }.getType());
        all.addAll(cities);
        store(context, "city_tables").edit().putString("FAMOUS_CITIES", new Gson().toJson(all)).apply();
    }

    private static <T> List<T> loadList(Context context, String key, Type type) {
        List<T> list = new Gson().fromJson(store(context, "city_tables").getString(key, "[]"), type);
        return list == null ? new ArrayList<T>() : list;
    }
}
