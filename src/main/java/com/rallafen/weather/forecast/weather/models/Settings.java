/*
 * Saved state of the drawer's setting toggles (preference KEY_SETTINGS).
 */
package com.rallafen.weather.forecast.weather.models;

public class Settings {
    public boolean isTimeFormat12;
    public boolean isTemperatureF;
    public boolean isDistanceKm;
    public boolean isDailyNotification;
    public boolean isOngoingNotification;
    public boolean isLockScreen;
}
