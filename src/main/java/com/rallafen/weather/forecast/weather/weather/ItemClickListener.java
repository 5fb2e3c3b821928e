/*
 * Receives taps on list items and lock-screen buttons; the flag is passed on as the caller gives
 * it (a long press, or a tap while the app runs).
 */
package com.rallafen.weather.forecast.weather.weather;

import android.view.View;

public interface ItemClickListener {
    void onViewClick(View view, boolean flag);
}
