/*
 * Screen measurements.
 */
package com.rallafen.weather.forecast.weather.helpers;

import android.content.Context;

public class DisplayUtils {

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform status_bar_height dimension by name; without that resource the
        // height is 0 px.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
