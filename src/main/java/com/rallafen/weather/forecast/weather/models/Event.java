/*
 * Events posted on the EventBus.
 */
package com.rallafen.weather.forecast.weather.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
