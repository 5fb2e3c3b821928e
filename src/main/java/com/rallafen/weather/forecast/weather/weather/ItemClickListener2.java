/*
 * Receives the lock screen's unlock bar events: a finished unlock slide closes the lock screen,
 * and a touch on the bar keeps the pager from taking the drag.
 */
package com.rallafen.weather.forecast.weather.weather;

public interface ItemClickListener2 {
    void closeLockScreen();

    void disallowSwipeIntercept();
}
