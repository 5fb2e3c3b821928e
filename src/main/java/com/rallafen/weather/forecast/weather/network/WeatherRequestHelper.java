/*
 * Issues GET requests through the app-wide Volley queue and hands the body back as text, either to
 * a ResponseCallback or to a NetworkListener. Each public method builds a StringRequest and
 * overrides parseNetworkResponse to decode the raw bytes as UTF-8. It turns caching off,
 * optionally cancels every queued request that carries the same tag, and then enqueues the request
 * under that tag through BaseApplication. The first three methods pass the body through
 * WeatherUtils.processResponse before delivery and use a 5-second timeout with no retries.
 * getTextQuietly delivers the raw body and leaves the request's default retry policy in place.
 * Failures reach callbacks as false plus an error value, and reach listeners as numeric codes with
 * the message "Network Error".
 */
package com.rallafen.weather.forecast.weather.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Holds no state, so every call builds its own request and listeners; requests are tied together
 * only through the tag they share in the queue.
 */
public class WeatherRequestHelper {

    /**
     * Success goes to the callback after WeatherUtils.processResponse, with a null result replaced
     * by "". On error false is passed, with the VolleyError object itself as the second argument.
     */
    public void getTextWithCallback(String url, final String tag, boolean dismissPrevious, final ResponseCallback callback) {
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                String res = WeatherUtils.processResponse(response);
                DebugLog.logd("response: " + res);
                if (callback != null) {
                    callback.onResponse(true, res == null ? "" : res);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(),"HH:mm:ss")+"\n"+volleyError);
                if (callback != null) {
                    // Callers that receive false get the VolleyError object here, while
                    // getTextQuietly passes its string form in the same case, so the second
                    // argument's type depends on the method used.
                    callback.onResponse(false, volleyError);
                }

            }

        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body is always decoded as UTF-8, whatever charset the Content-Type
                    // header names, unlike the stock StringRequest parsing.
                    String responseStr = new String(response.data, "UTF-8");
                    // Cache headers are still parsed and attached, even though
                    // setShouldCache(false) below keeps the response out of the cache.
                    return Response.success(responseStr, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        /* 5 second timeout, no retries */
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(5000, 0, 0.0f));

        /* to prevent cache response */
        strReq.setShouldCache(false);
        /* add request in queue */
        try {
            // Cancelling by tag before adding means an earlier request queued with this tag is
            // dropped, and Volley delivers nothing for a cancelled request, so only the newest
            // listener fires.
            if (dismissPrevious) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            // An exception from getInstance or from the queue is swallowed; the request then never
            // runs and neither listener is called, so the caller gets no signal at all.
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
        } catch (Exception e) {
            // ignored
        }

        // This logs when the request was queued, not when it answered; it runs even if queuing
        // threw.
        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(),"HH:mm:ss"));

    }

    /**
     * Works like getTextWithCallback but reports to a NetworkListener, echoing type back so one
     * listener can serve several request kinds; success passes "" as the third argument.
     */
    public void getTextWithListener(String url, final String tag, boolean dismissPrevious, final NetworkListener listener,
                                    final RequestType type) {
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                String res = WeatherUtils.processResponse(response);
                DebugLog.logd("response: " + res);
                if (listener != null) {
                    // res can be null here; unlike getTextWithCallback it is not replaced by an
                    // empty string, so listeners must handle null.
                    listener.onSuccess(type, res, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("VolleyError", volleyError.toString());

                if (listener != null) {
                    // Check order matters: NoConnectionError is a subclass of NetworkError, so it
                    // must be tested first or 201 would never be reported. 408 and 401 follow HTTP
                    // meanings; 100, 102, 103 and 201 are app-level codes. A VolleyError of any
                    // other type reaches no onFailure call.
                    if (volleyError instanceof TimeoutError) {
                        listener.onFailure(type, 408, "Network Error");
                    } else if (volleyError instanceof NoConnectionError) {
                        listener.onFailure(type, 201, "Network Error");
                    } else if (volleyError instanceof AuthFailureError) {
                        listener.onFailure(type, 401, "Network Error");
                    } else if (volleyError instanceof ServerError) {
                        listener.onFailure(type, 100, "Network Error");
                    } else if (volleyError instanceof NetworkError) {
                        listener.onFailure(type, 102, "Network Error");
                    } else if (volleyError instanceof ParseError) {
                        listener.onFailure(type, 103, "Network Error");
                    }

                }

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String responseStr = new String(response.data, "UTF-8");
                    return Response.success(responseStr, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        /* 5 second timeout, no retries */
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(5000, 0, 0.0f));

        /* to prevent cache response */
        strReq.setShouldCache(false);
        /* add request in queue */
        try {
            if (dismissPrevious) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Same as getTextWithListener except that extraTag is handed back unchanged in onSuccess, so a
     * caller can tell apart several requests of the same type.
     */
    public void getTextWithListenerAndTag(String url, final String tag, boolean dismissPrevious, final NetworkListener listener,
                                          final RequestType type, final String extraTag) {
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                // processResponse runs twice, once for this log line and once for the value
                // delivered below.
                DebugLog.logd("response: " + WeatherUtils.processResponse(response));
                if (listener != null) {
                    listener.onSuccess(type, WeatherUtils.processResponse(response), extraTag);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("VolleyError", volleyError.toString());
                DebugLog.loge("TIME: "+UtilsLib.getDateTime(System.currentTimeMillis(),"HH:mm:ss")+"\n"+volleyError);

                // Uses the same error-to-code mapping as getTextWithListener, with
                // NoConnectionError tested before its superclass NetworkError for the same reason.
                if (listener != null) {
                    if (volleyError instanceof TimeoutError) {
                        listener.onFailure(type, 408, "Network Error");
                    } else if (volleyError instanceof NoConnectionError) {
                        listener.onFailure(type, 201, "Network Error");
                    } else if (volleyError instanceof AuthFailureError) {
                        listener.onFailure(type, 401, "Network Error");
                    } else if (volleyError instanceof ServerError) {
                        listener.onFailure(type, 100, "Network Error");
                    } else if (volleyError instanceof NetworkError) {
                        listener.onFailure(type, 102, "Network Error");
                    } else if (volleyError instanceof ParseError) {
                        listener.onFailure(type, 103, "Network Error");
                    }

                }

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String responseStr = new String(response.data, "UTF-8");
                    return Response.success(responseStr, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        /* 5 second timeout, no retries */
        strReq.setRetryPolicy(
                new DefaultRetryPolicy(5000, 0, 0.0f));

        /* to prevent cache response */
        strReq.setShouldCache(false);
        /* add request in queue */
        try {
            if (dismissPrevious) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
            // Inside the try, so this time is logged only when queuing did not throw.
            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(),"HH:mm:ss"));
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Differs from the other methods in three ways: the body is passed on unprocessed, nothing is
     * logged, and no retry policy is set here.
     */
    public void getTextQuietly(Context context, String url, final String tag, boolean dismissPrevious, final ResponseCallback callback) {
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {
                if (callback != null) {
                    // The raw decoded body reaches the callback without
                    // WeatherUtils.processResponse.
                    callback.onResponse(true, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    // String.valueOf yields the error's toString text, or "null" for a null error,
                    // so the callback always gets a String on failure.
                    callback.onResponse(false, String.valueOf(volleyError));
                }

            }

        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String responseStr = new String(response.data, "UTF-8");
                    return Response.success(responseStr, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        /* to prevent cache response */
        strReq.setShouldCache(false);
        /* add request in queue */
        try {
            if (dismissPrevious) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
        } catch (Exception e) {
            // ignored
        }

    }

}
