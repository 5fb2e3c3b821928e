/*
 * Receives the lock screen's unlock bar events: a finished unlock slide, and a touch on the bar,
 * during which the pager must not take the drag.
 */
package com.rallafen.weather.forecast.weather.weather;

public interface UnlockBarListener {
    void onUnlock();

    void onUnlockBarTouch();
}
