package com.rallafen.weather.forecast.weather.network;

/**
 * What a network request is for; handed back to the NetworkListener with its outcome.
 */
public enum RequestType {
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    CURRENT_LOCATION_IP,
    ADDRESS_DETAILS,
    NOTIFI_WEATHER,
    NOTIFI_TEMP_WEATHER,
    LOCK_WEATHER
}
