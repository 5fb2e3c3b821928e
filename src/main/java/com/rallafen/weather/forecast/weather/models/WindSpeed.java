/*
 * Lists the wind speed units, each constant holding its own name as its value, and turns all five
 * into strings through WeatherUtils.getUnitName.
 */
package com.rallafen.weather.forecast.weather.models;

import android.content.Context;

import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    public String getValue() {
        return value;
    }

    WindSpeed(String value) {
        this.value = value;
    }

    /**
     * Output follows declaration order, so index 0 is Mph and index 4 is Fts, matching each
     * ordinal; the Context only passes through to WeatherUtils.getUnitName.
     */
    public static List<String> getList(Context context) {
        List<String> values = new ArrayList<>();
        WindSpeed[] items = values();
        for (WindSpeed item : items) {
            values.add(WeatherUtils.getUnitName(context, item));
        }
        return values;
    }
}
