/*
 * Registered in AdConfig.pageTouchListeners; told when the temperature unit changes.
 */
package com.rallafen.weather.forecast.weather.weather.listeners.page;

public interface PageTouchListener {
    default void onUnitsChanged() {
    }
}
