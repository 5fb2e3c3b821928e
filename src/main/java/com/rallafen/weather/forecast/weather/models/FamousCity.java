/*
 * A well-known city, stored by PlaceCache.insertFamousCities.
 */
package com.rallafen.weather.forecast.weather.models;

/**
 * Fields are public and there is no constructor, so names start null and coordinates 0.0 until
 * assigned.
 */
public class FamousCity {
    public String address_name;
    public String search_name;
    public String city_name;
    public String country_name;
    public double latitude;
    public double longitude;
}
