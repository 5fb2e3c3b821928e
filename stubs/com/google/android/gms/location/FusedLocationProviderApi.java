// Stand-in for Google Play services' fused location provider: with no Play services app, the fixes
// come from the platform's LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    /**
     * The newest last known fix of the enabled providers, if any, is delivered first (on the main
     * looper); while the request wants more fixes, the enabled providers are asked for updates
     * until they have come. Disconnecting the client ends the updates.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager manager = client.getLocationManager();
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        if (last != null) {
            final Location fix = last;
            handler.post(() -> listener.onLocationChanged(fix));
            if (request.numUpdates <= 1) {
                return;
            }
        }
        final int wanted = last != null ? request.numUpdates - 1 : request.numUpdates;
        android.location.LocationListener updates = new android.location.LocationListener() {
            private int received;

            @Override
            public void onLocationChanged(Location location) {
                if (received >= wanted) {
                    return;
                }
                received++;
                if (received >= wanted) {
                    client.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        client.addUpdates(updates);
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, request.interval, 0f, updates, Looper.getMainLooper());
        }
    }
}
