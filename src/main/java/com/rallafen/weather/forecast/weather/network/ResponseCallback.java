package com.rallafen.weather.forecast.weather.network;

/**
 * Receives the outcome of one GET request made by WeatherRequestHelper.
 */
public interface ResponseCallback {
    void onResponse(boolean success, Object result);
}
