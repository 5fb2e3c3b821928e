/*
 * The IP-location reply: where the device's network is.
 */
package com.rallafen.weather.forecast.weather.models;

/**
 * No constructor or setters: the getters return only what was written straight into the private
 * fields.
 */
public class LocationNetwork {
    private String city;
    private String country;
    /**
     * As doubles, an absent latitude or longitude reads as 0.0, which is a real point, not a
     * missing one.
     */
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
