/*
 * The units the radar screen shows: temperature ("C"/"F") and wind speed (a WindSpeed name).
 */
package com.rallafen.weather.forecast.weather.models;

public class AppSettings {
    public final String temperatureUnit;
    public final String windSpeedUnit;

    public AppSettings(String temperatureUnit, String windSpeedUnit) {
        this.temperatureUnit = temperatureUnit;
        this.windSpeedUnit = windSpeedUnit;
    }
}
