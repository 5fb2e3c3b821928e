/*
 * Click listener for the toolbar title: a click is handed to onTitleClick.
 */
package com.rallafen.weather.forecast.weather.weather;

import android.view.View;

public abstract class TitleClickListener implements View.OnClickListener {
    public abstract void onTitleClick(View view);

    @Override
    public void onClick(View view) {
        onTitleClick(view);
    }
}
