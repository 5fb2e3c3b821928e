/*
 * Saves and reads one int, the chosen location position, under the preference key "POSITION"
 * through PreferenceHelper; the class keeps no state of its own.
 */
package com.rallafen.weather.forecast.weather.models;

import android.content.Context;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;

public class LocationPreferenceHelper {
    public void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
