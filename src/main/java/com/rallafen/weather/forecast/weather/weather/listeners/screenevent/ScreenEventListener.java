/*
 * Registered in AdConfig.screenEventListeners; told when the distance unit changes, and of the
 * loading state of a screen's data.
 */
package com.rallafen.weather.forecast.weather.weather.listeners.screenevent;

public interface ScreenEventListener {
    default void onDistanceUnitChanged() {
    }

    default void onDataLoading() {
    }

    default void onDataLoaded() {
    }

    default void onDataFailed() {
    }
}
