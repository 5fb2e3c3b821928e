/*
 * Maps a weather icon name to a widget background drawable, falling back to a default drawable
 * when the name is not recognised.
 */
package com.rallafen.weather.forecast.weather.helpers;

import com.ombre.forecast.R;

public class WidgetBackgrounds {

    public static int getWidgetBackground(String weatherIcon) {
        int id = R.drawable.default_bg_widget;
        // A switch on a null String throws NullPointerException, so null returns the default
        // before the switch is reached.
        if (weatherIcon == null) {
            return id;
        }
        // Matching is exact and case-sensitive: "Rain", or any name not listed, keeps
        // default_bg_widget.
        switch (weatherIcon) {
            case "clear-day":
                id = R.drawable.clear_day_widget_bg;
                break;

            case "clear-night":
                id = R.drawable.clear_night_widget_bg;
                break;
            case "rain":
                id = R.drawable.rain_widget_bg;
                break;
            case "snow":
                id = R.drawable.snow_widget_bg;
                break;
            case "sleet":
                id = R.drawable.sleet_widget_bg;
                break;
            case "wind":
                id = R.drawable.wind_widget_bg;
                break;
            case "fog":
                id = R.drawable.fog_widget_bg;
                break;
            case "cloudy":
                id = R.drawable.cloudy_widget_bg;
                break;
            case "partly-cloudy-day":
                id = R.drawable.partly_cloudy_day_widget_bg;
                break;
            case "partly-cloudy-night":
                id = R.drawable.partly_cloudy_night_widget_bg;
                break;
            case "night":
                id = R.drawable.night_widget_bg;
                break;
        }
        return id;
    }
}
