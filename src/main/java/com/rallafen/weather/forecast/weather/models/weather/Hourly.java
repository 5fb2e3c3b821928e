/*
 * The "hourly" block of a forecast: one entry per hour.
 */
package com.rallafen.weather.forecast.weather.models.weather;

import java.util.ArrayList;

public class Hourly {
    private ArrayList<DataHour> data = new ArrayList<>();

    public ArrayList<DataHour> getData() {
        return data;
    }
}
