/*
 * Lists the precipitation units, each constant holding its own name as its value, and turns all of
 * them into strings through WeatherUtils.getUnitName.
 */
package com.rallafen.weather.forecast.weather.models;

import android.content.Context;

import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value;

    public String getValue() {
        return value;
    }

    Precipitation(String value) {
        this.value = value;
    }

    /**
     * Builds one string per constant in values() order, so index i of the list matches ordinal i;
     * the Context only passes through to WeatherUtils.getUnitName.
     */
    public static List<String> getList(Context context) {
        List<String> values = new ArrayList<>();
        Precipitation[] items = values();
        for (Precipitation item : items) {
            values.add(WeatherUtils.getUnitName(context, item));
        }
        return values;
    }
}
