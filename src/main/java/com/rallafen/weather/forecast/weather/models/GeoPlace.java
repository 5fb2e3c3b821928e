/*
 * A reverse-geocoded place remembered by PlaceCache: rounded coordinates and the long and short
 * names.
 */
package com.rallafen.weather.forecast.weather.models;

public class GeoPlace {
    public String latitude;
    public String longitude;
    public String full_address_name;
    public String short_address_name;
}
