/*
 * One bar of the daily temperature chart: the day's range (progress) against the widest range
 * (progressMax), with the day's min and max.
 */
package com.rallafen.weather.forecast.weather.models;

public class BarChartItem {
    public int progress;
    public int progressMax;
    public int min;
    public int max;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
