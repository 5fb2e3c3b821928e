/*
 * Redraws the home-screen widgets, whose clocks show the time and date, when the minute ticks
 * (TIME_TICK) or the locale changes (LOCALE_CHANGED). WidgetStateManager registers it.
 */
package com.rallafen.weather.forecast.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WeatherUtils.updateWidgets(context);
    }
}
