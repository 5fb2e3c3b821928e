/*
 * One entry of the hourly block; it carries the same fields as the currently block.
 */
package com.rallafen.weather.forecast.weather.models.weather;

public class DataHour extends Currently {
}
