/*
 * Keeps a static reference to the running application, owns one lazily built Volley request queue
 * for the whole app, and tracks whether the main screen is in front. onCreate is where the static
 * reference is set, so code relying on getInstance needs it to have run; onCreate also
 * re-registers the clock receiver through WidgetStateManager.
 */
package com.rallafen.weather.forecast.weather.network;

import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.rallafen.weather.forecast.weather.widgets.WidgetStateManager;

public class BaseApplication extends MultiDexApplication {
    public static final String TAG = BaseApplication.class.getSimpleName();
    private RequestQueue requestQueue;
    private static BaseApplication instance;
    // MainActivity in front (set in its onResume, cleared in onPause); a fresh process is not.
    private static boolean activityVisible = false;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Synchronized so concurrent first callers see one stored object; once onCreate has run, this
     * returns the running application.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * Built on first use from the application context and returned unchanged on later calls, so
     * the queue is not tied to any single activity.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // TextUtils.isEmpty covers both null and empty, so every queued request carries a tag that
        // cancelAll can match, TAG by default.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        MultiDex.install(this);

        // Unregistering first clears any earlier registration before registering again; each call
        // has its own try, so an exception while unregistering does not skip registering.
        try {
            WidgetStateManager.unregisterClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WidgetStateManager.registerClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Runtime.gc only asks for a collection; the VM may ignore it.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
