/*
 * One part of a geocoded address, e.g. a country, with its kinds ("country",
 * "administrative_area_level_1", ...).
 */
package com.rallafen.weather.forecast.weather.models.address;

import java.util.ArrayList;
import java.util.List;

public class Components {
    public List<String> types = new ArrayList<>();
    public String long_name;
}
