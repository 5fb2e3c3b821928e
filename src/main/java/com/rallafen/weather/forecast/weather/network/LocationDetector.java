/*
 * Finds the device's location from its IP address through an HTTP lookup that needs an API key
 * stored by PreferenceHelper. detectFromNetwork sends the lookup; when no key is stored and none
 * has been asked for, it first calls requestApiKey, which saves the key and calls
 * detectFromNetwork again. Each request arms a 10-second Handler timeout that cancels the Volley
 * request by tag and reports failure, and any response removes both pending timeouts. Results go
 * to the NetworkListener as CURRENT_LOCATION_IP, with code -101 on every failure.
 */
package com.rallafen.weather.forecast.weather.network;

import android.content.Context;
import android.os.Handler;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {
    private NetworkListener listener;
    private Handler handler;
    /**
     * Shared by both timeout tasks; static, so every instance waits the same 10000 ms.
     */
    private static int timeoutMs = 10000;
    /**
     * Cleared only when the key request fails or times out, so a successful or rejected key fetch
     * is not repeated by later calls.
     */
    private boolean apiKeyRequested = false;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;

    private volatile boolean detecting = false;
    /**
     * Start as true so a timeout task firing with nothing of its kind outstanding does nothing.
     */
    private volatile boolean apiKeyDone = true;
    private volatile boolean networkDone = true;

    public LocationDetector(NetworkListener listener) {
        this.listener = listener;
        // The no-argument Handler binds to the constructing thread's Looper, so the detector must
        // be built on a thread that has one; the timeout tasks run there.
        handler = new Handler();
    }

    public boolean isDetecting() {
        return detecting;
    }

    public void detectFromNetwork(Context context) {
        if (context == null) {
            return;
        }

        String apiKeyFindLocation = PreferenceHelper.getApiKeyFindLocation(context);
        // Once a key has been asked for, an empty stored key no longer triggers a fetch and the
        // lookup goes out with an empty auth value.
        if (apiKeyFindLocation.isEmpty() && !apiKeyRequested) {
            requestApiKey(context);
            return;
        }

        DebugLog.logd("getAddressFromNetwork");
        String url = UrlBuilder.buildIpFindUrl(apiKeyFindLocation);

        networkDone = false;
        detecting = true;
        WeatherRequestHelper helper = new WeatherRequestHelper();
        // The tag is a string literal, which Java interns, so cancelAll with the same literal in
        // networkTimeoutTask matches this request.
        helper.getTextQuietly(context, url, "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
            @Override
            public void onResponse(boolean succeeded, Object result) {
                detecting = false;
                networkDone = true;

                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(apiKeyTimeoutTask);

                if (succeeded) {
                    DebugLog.logd("response: " + result);

                    // A body without country_code counts as failure even on HTTP success, e.g. an
                    // empty string is reported as -101.
                    if (result == null || String.valueOf(result).isEmpty() || !String.valueOf(result).contains("country_code")) {
                        if (listener != null) {
                            listener.onFailure(requestType, -101, "Detect current location failed.");
                        }

                        return;
                    }

                    // The raw response text is passed on unparsed, with an empty third argument.
                    listener.onSuccess(requestType, String.valueOf(result), "");
                } else {
                    if (listener != null) {
                        listener.onFailure(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        // Dropping any pending timeout first leaves only this request's timeout armed.
        try {
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(apiKeyTimeoutTask);
            handler.postDelayed(networkTimeoutTask, timeoutMs);
        } catch (Exception e) {
        }
    }

    private void requestApiKey(final Context context) {
        apiKeyRequested = true;
        apiKeyDone = false;
        detecting = true;
        String url = UrlBuilder.buildApiKeyUrl();
        WeatherRequestHelper helper = new WeatherRequestHelper();
        helper.getTextWithCallback(url, "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
            @Override
            public void onResponse(boolean succeeded, Object result) {
                apiKeyDone = true;

                handler.removeCallbacks(networkTimeoutTask);
                handler.removeCallbacks(apiKeyTimeoutTask);

                if (succeeded) {
                    String apiKey = String.valueOf(result);
                    DebugLog.logd("apiKey received");

                    // An empty body, or one carrying Volley or exception text, is treated as a
                    // failed key fetch.
                    if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                        if (listener != null) {
                            detecting = false;
                            listener.onFailure(requestType, -101, "Detect current location failed.");
                        }

                        return;
                    }

                    if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                        PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                    }

                    // The stored key is now non-empty, so this call goes straight to the lookup
                    // instead of asking for a key again.
                    detectFromNetwork(context);
                } else {
                    detecting = false;
                    // Clearing the flag lets a later detectFromNetwork ask for a key again.
                    apiKeyRequested = false;
                    if (listener != null) {
                        listener.onFailure(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        try {
            handler.removeCallbacks(networkTimeoutTask);
            handler.removeCallbacks(apiKeyTimeoutTask);
            handler.postDelayed(apiKeyTimeoutTask, timeoutMs);
        } catch (Exception e) {
        }
    }

    Runnable networkTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The response callback sets networkDone, so a firing after a response does nothing.
            if (!networkDone) {
                DebugLog.loge("Cancel get location from network");
                detecting = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (listener != null) {
                    listener.onFailure(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    Runnable apiKeyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!apiKeyDone) {
                DebugLog.loge("Cancel get API key");
                detecting = false;
                // As with a failed key request, a timeout allows a fresh key request next time.
                apiKeyRequested = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (listener != null) {
                    listener.onFailure(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };
}
