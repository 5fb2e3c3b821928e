/*
 * Receives touches on items of a horizontal list inside a pager page, so the page can keep the
 * pager from taking the gesture.
 */
package com.rallafen.weather.forecast.weather.weather;

import android.view.View;

public interface ItemTouchListener {
    void onItemTouch(View view, int position);
}
