/*
 * One radar layer the user can pick: its label, its layer name and its two icons.
 */
package com.rallafen.weather.forecast.weather.models.radar;

public class RadarType {
    public String title;
    public String type;
    public int icon;
    public int iconActive;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
