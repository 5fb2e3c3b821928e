// Stand-in for Google Play services' API client: connecting needs no Play services app; it reports
// onConnected on the main looper when the device has a LocationManager (else onConnectionFailed),
// and disconnecting ends the location updates requested through it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Ignores the API, while the real builder registers it and refuses to build a client with
         * no API added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LocationListener> updates = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            boolean ok = getLocationManager() != null;
            synchronized (GoogleApiClient.this) {
                connecting = false;
                connected = ok;
            }
            if (ok) {
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener listener : failedListeners) {
                    listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                }
            }
        }
    };

    public synchronized void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        handler.post(connectTask);
    }

    public synchronized void disconnect() {
        // Cancels a connect that is still waiting on the looper, so no callback follows the
        // disconnect.
        handler.removeCallbacks(connectTask);
        connecting = false;
        connected = false;
        LocationManager manager = getLocationManager();
        for (LocationListener listener : updates) {
            manager.removeUpdates(listener);
        }
        updates.clear();
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    public LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Keeps a platform listener registered for this client, to be removed on disconnect. */
    public synchronized void addUpdates(LocationListener listener) {
        updates.add(listener);
    }

    public synchronized void removeUpdates(LocationListener listener) {
        updates.remove(listener);
        getLocationManager().removeUpdates(listener);
    }
}
