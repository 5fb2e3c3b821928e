/*
 * Labels each point of the hourly temperature chart with its whole-degree value, e.g. "23°".
 */
package com.rallafen.weather.forecast.weather.custom;

import android.content.Context;

import com.github.mikephil.charting.formatter.IValueFormatter;

public class ChartValueFormatter implements IValueFormatter {
    private Context context;

    public ChartValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value) {
        return Math.round(value) + "\u00b0";
    }
}
