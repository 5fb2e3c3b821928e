/*
 * Location permission check and request (request code 1004), and the overlay permission screen
 * opened for the weather news card (request code 1002).
 */
package com.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class RuntimePermissions {
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * True when either fine or coarse location is granted; false only when both are missing.
     */
    public static boolean checkAccessLocationPermission(Context context) {
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static void requestLocationPermission(Context context) {
        // With a context that is not an Activity, nothing is requested and nothing reports back;
        // the answer otherwise arrives with request code 1004.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, LOCATION_PERMISSIONS, 1004);
        }
    }

    public static void requestOverlayPermission(Activity activity) {
        // The overlay settings screen exists only from API 23; below that the call does nothing,
        // and onActivityResult is never called with 1002.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), 1002);
        }
    }
}
