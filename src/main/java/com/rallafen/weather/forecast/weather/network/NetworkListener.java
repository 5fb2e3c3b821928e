package com.rallafen.weather.forecast.weather.network;

/**
 * Receives the outcome of a request: the response body, or an error code and message.
 */
public interface NetworkListener {
    void onSuccess(RequestType type, String response, String key);

    void onFailure(RequestType type, int code, String message);
}
