/*
 * Device and app switches around the lock screen and location: whether the lock screen is on
 * (the KEY_LOCK_SCREEN setting) and whether any location provider is on.
 */
package com.rallafen.weather.forecast.weather.helpers;

import android.content.Context;
import android.location.LocationManager;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;

public class LocationSettings {
    private static LocationSettings instance;
    private final PreferenceHelper preferences = new PreferenceHelper();

    public static synchronized LocationSettings getInstance() {
        if (instance == null) {
            instance = new LocationSettings();
        }
        return instance;
    }

    public boolean isLockScreenEnabled(Context context) {
        return preferences.getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    public void enableLockScreen(Context context) {
        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
    }

    public boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
