/*
 * Receives taps on a row of a place or day list, with the row's position in the list.
 */
package com.rallafen.weather.forecast.weather.weather;

import android.view.View;

public interface ListItemClickListener {
    void onItemClick(View view, int position, boolean isLongClick);
}
