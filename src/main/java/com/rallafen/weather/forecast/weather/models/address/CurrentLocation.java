/*
 * Root of a Google geocoding reply: the matching places, best first.
 */
package com.rallafen.weather.forecast.weather.models.address;

import java.util.ArrayList;
import java.util.List;

public class CurrentLocation {
    private List<AddressLocation> results = new ArrayList<>();

    public List<AddressLocation> getResults() {
        return results;
    }
}
