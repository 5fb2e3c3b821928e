/*
 * Registered in AdConfig.screenTimeListeners; told when the 12/24 h format changes and on every
 * minute tick (updateTime, which by default redraws the clock through onSettingsChanged).
 */
package com.rallafen.weather.forecast.weather.weather.listeners.screentime;

public interface ScreenTimeListener {
    default void onTimeFormatChanged() {
    }

    default void onSettingsChanged() {
    }

    default void updateTime() {
        onSettingsChanged();
    }
}
