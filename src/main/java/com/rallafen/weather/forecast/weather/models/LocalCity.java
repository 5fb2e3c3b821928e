/*
 * A city of the user's country, stored by PlaceCache.seedLocalCities.
 */
package com.rallafen.weather.forecast.weather.models;

public class LocalCity {
    public String address_name;
    public String search_name;
    public String city_name;
    public String country_name;
    public double latitude;
    public double longitude;
}
