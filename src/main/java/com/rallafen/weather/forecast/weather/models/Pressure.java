/*
 * Lists the pressure units, each constant holding its own name as its value, and turns all four
 * into strings through WeatherUtils.getUnitName.
 */
package com.rallafen.weather.forecast.weather.models;

import android.content.Context;

import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    public String getValue() {
        return value;
    }

    Pressure(String value) {
        this.value = value;
    }

    /**
     * Output follows declaration order, so index 0 is mmHg and index 3 is mbar, matching each
     * constant's ordinal; the Context only passes through to WeatherUtils.getUnitName.
     */
    public static List<String> getList(Context context) {
        List<String> values = new ArrayList<>();
        Pressure[] items = values();
        for (Pressure item : items) {
            values.add(WeatherUtils.getUnitName(context, item));
        }
        return values;
    }
}
