/*
 * One place of a Google geocoding reply: its full text and its parts.
 */
package com.rallafen.weather.forecast.weather.models.address;

import java.util.ArrayList;

public class AddressLocation {
    public ArrayList<Components> address_components = new ArrayList<>();
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
