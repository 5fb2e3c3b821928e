/*
 * The "daily" block of a forecast: one entry per day, today first.
 */
package com.rallafen.weather.forecast.weather.models.weather;

import java.util.ArrayList;

public class Daily {
    private ArrayList<DataDay> data = new ArrayList<>();

    public ArrayList<DataDay> getData() {
        return data;
    }
}
