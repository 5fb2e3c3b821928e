/*
 * A latitude/longitude pair in degrees, as in Google's geocode "location" object.
 */
package com.rallafen.weather.forecast.weather.models.location;

import java.io.Serializable;

public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
