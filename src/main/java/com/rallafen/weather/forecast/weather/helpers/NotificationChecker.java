/*
 * Whether the app may post notifications, and the status-bar icon for the temperature of the
 * ongoing notification. The icon index is the rounded temperature, with negative values moved
 * past the positive ones (F: -1..-130 -> 141..270, C: -1..-60 -> 61..120); the icon shows the
 * band: cold, mild or hot.
 */
package com.rallafen.weather.forecast.weather.helpers;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.ombre.forecast.R;

public class NotificationChecker {
    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static int getFahrenheitIcon(int index) {
        return bandIcon(index > 140 ? 140 - index : index, 32, 77);
    }

    public static int getCelsiusIcon(int index) {
        return bandIcon(index > 60 ? 60 - index : index, 0, 25);
    }

    private static int bandIcon(int temperature, int mildFrom, int hotFrom) {
        if (temperature < mildFrom) {
            return R.drawable.notif_temp_cold;
        }
        return temperature < hotFrom ? R.drawable.notif_temp_mild : R.drawable.notif_temp_hot;
    }
}
