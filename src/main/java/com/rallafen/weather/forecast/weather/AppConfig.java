/*
 * Build switches read across the app: ads on or off, test ad units, the pro build and the clock
 * format default of the lock screen.
 */
package com.rallafen.weather.forecast.weather;

public class AppConfig {
    public static boolean adsEnabled = true;
    public static boolean testMode = false;
    public static boolean isProVersion = false;
    public static boolean is24Hour = false;
}
