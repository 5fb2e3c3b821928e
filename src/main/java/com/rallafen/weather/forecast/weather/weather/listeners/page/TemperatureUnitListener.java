/*
 * Registered in AdConfig.temperatureUnitListeners; told when the temperature unit changes.
 */
package com.rallafen.weather.forecast.weather.weather.listeners.page;

public interface TemperatureUnitListener {
    default void onUnitsChanged() {
    }
}
