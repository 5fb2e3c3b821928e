/*
 * Holds the coordinates of an Address, as in Google's geocode "geometry" object.
 */
package com.rallafen.weather.forecast.weather.models.location;

import java.io.Serializable;

public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
