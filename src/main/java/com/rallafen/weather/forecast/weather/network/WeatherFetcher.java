/*
 * Fetches forecast data through the proxy URLs from UrlBuilder and reports each result to one
 * NetworkListener, told apart by RequestType. fetchWeather and fetchWeatherHourly first reject
 * calls made too soon after lastUpdate, then both go through requestWeather; requestWeatherHourly
 * sends the history request on a separate track. Each track has a busy flag that rejects
 * overlapping calls, a Handler created on first request, and a 10-second timeout task that cancels
 * its Volley request by tag and reports failure. A response is accepted only if its text contains
 * both timezone and hourly; every failure uses code -101.
 */
package com.rallafen.weather.forecast.weather.network;

import android.os.Handler;
import android.util.Log;

import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WeatherFetcher {

    private NetworkListener listener;
    private Handler handler;
    private Handler hourlyHandler;
    /**
     * Default WEATHER_REQUEST; the two-argument constructor replaces it, which changes both the
     * reported type and the forecast request tag.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;

    private boolean loading = false;
    private boolean hourlyLoading = false;
    /**
     * Passed as the third listener argument for forecast successes and failures.
     */
    private String locationKey = "";

    public WeatherFetcher(NetworkListener listener) {
        this.listener = listener;
    }

    public WeatherFetcher(RequestType requestType, NetworkListener listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    public void setLocationKey(String locationKey) {
        this.locationKey = locationKey;
    }

    /**
     * Lets a caller clear or set the busy flag directly, which decides whether the next
     * requestWeather call is rejected.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void fetchWeather(double lat, double lng, long lastUpdate) {
        DebugLog.loge("getWeatherData");
        // Throttle of 15*60*1000 = 900000 ms: with lastUpdate ten minutes ago, 600000 < 900000 and
        // the call reports failure instead of fetching; a lastUpdate of 0 or less always fetches.
        if(lastUpdate>0 && System.currentTimeMillis()-lastUpdate<15*60*1000) {
            Log.d(this.getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: \nCurrent Time: "
                    + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss")
                    + "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdate, "HH:mm:ss"));

            if(listener!=null) {
                listener.onFailure(requestType, -101, locationKey);
            }

            return;
        }

        requestWeather(lat, lng);
    }

    public void fetchWeatherHourly(double lat, double lng, long lastUpdate) {
        // Same check with 30*60*1000 = 1800000 ms, then the same forecast request and requestType
        // as fetchWeather; requestWeatherHourly is not called here.
        if (lastUpdate > 0 && System.currentTimeMillis() - lastUpdate < 30 * 60 * 1000) {
            Log.e(this.getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: "
                    + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss")
                    + "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdate, "HH:mm:ss"));

            if (listener != null) {
                listener.onFailure(requestType, -101, locationKey);
            }

            return;
        }

        requestWeather(lat, lng);
    }

    private void requestWeather(double lat, double lng) {
        // A call while a forecast request is outstanding fails at once rather than queueing.
        if(loading) {
            if (listener != null) {
                listener.onFailure(requestType, -101, locationKey);
            }
            return;
        }

        loading = true;
        // Captured now, so a setLocationKey call before the response does not change the key
        // reported for this request.
        final String key = locationKey;
        String url = UrlBuilder.buildForecastUrl(lat, lng);
        WeatherRequestHelper helper = new WeatherRequestHelper();
        // The tag includes the request type, so forecast and history requests are cancelled
        // separately.
        helper.getTextWithCallback(url, "GET_WEATHER_DATA" + requestType.toString(), true, new ResponseCallback() {
            @Override
            public void onResponse(boolean succeeded, Object result) {
                loading = false;
                if (succeeded) {
                    // String.valueOf turns a null result into the text "null", which then fails
                    // the content checks.
                    String response = String.valueOf(result);

                    if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                        if (listener != null) {
                            listener.onSuccess(requestType, response, key);
                        }

                        return;
                    }
                }

                // Reached both on transport failure and on a success whose body lacks timezone or
                // hourly.
                if (listener != null) {
                    listener.onFailure(requestType, -101, key);
                }
            }
        });

        // Created on the first request's thread and reused afterwards; that thread needs a Looper.
        if (handler == null) {
            handler = new Handler();
        }
        // Removing first keeps a single pending timeout, restarted at 10000 ms by each request.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 10000);
    }

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The response callback clears loading, so a firing after a response does nothing.
            if (loading) {
                DebugLog.loge("Cancel get weather data");
                loading = false;
                // Volley matches a tag object by identity; the request's tag is built anew, so match it by value.
                BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + requestType).equals(request.getTag()));
                if (listener != null) {
                    // Reports the current locationKey, which can differ from the key captured for
                    // the cancelled request.
                    listener.onFailure(requestType, -101, locationKey);
                }
            }
        }
    };

    public void requestWeatherHourly(double lat, double lng, long time) {
        // Has its own busy flag, so a history request can run alongside a forecast request.
        if (hourlyLoading) {
            if (listener != null) {
                listener.onFailure(hourlyRequestType, -101, "");
            }
            return;
        }

        hourlyLoading = true;
        String url = UrlBuilder.buildHistoryUrl(lat, lng, time);
        WeatherRequestHelper helper = new WeatherRequestHelper();
        helper.getTextWithCallback(url, "GET_WEATHER_DATA" + hourlyRequestType.toString(), true, new ResponseCallback() {
            @Override
            public void onResponse(boolean succeeded, Object result) {
                hourlyLoading = false;
                if (succeeded) {
                    String response = String.valueOf(result);

                    if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                        if (listener != null) {
                            // The time argument comes back as the third argument in text form,
                            // e.g. 12345 becomes "12345".
                            listener.onSuccess(hourlyRequestType, response, String.valueOf(time));
                        }

                        return;
                    }
                }

                if (listener != null) {
                    listener.onFailure(hourlyRequestType, -101, "");
                }
            }
        });

        // A separate handler and task, so restarting one track's timeout never removes the
        // other's.
        if (hourlyHandler == null) {
            hourlyHandler = new Handler();
        }
        hourlyHandler.removeCallbacks(hourlyTimeoutTask);
        hourlyHandler.postDelayed(hourlyTimeoutTask, 10000);
    }

    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Same pattern as timeoutTask, on the history track with its own tag and an empty
            // third argument.
            if (hourlyLoading) {
                DebugLog.loge("Cancel get weather data hourly");
                hourlyLoading = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + hourlyRequestType).equals(request.getTag()));
                if (listener != null) {
                    listener.onFailure(hourlyRequestType, -101, "");
                }
            }
        }
    };
}
