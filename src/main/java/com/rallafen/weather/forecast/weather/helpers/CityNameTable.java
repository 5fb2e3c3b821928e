/*
 * Countries that have a table of local cities in assets/local_cities.txt.
 */
package com.rallafen.weather.forecast.weather.helpers;

public class CityNameTable {
    public static final String[] NAMES = {
            "Vietnam", "United States", "United Kingdom", "France", "Germany", "India", "Japan", "Australia"};
}
