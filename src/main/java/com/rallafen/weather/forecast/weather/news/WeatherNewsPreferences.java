/*
 * Stores the weather-news dialog state. It keeps the date of the last showing in a named
 * SharedPreferences file, and through PreferenceHelper a showing counter and an enabled flag. The
 * counter decides whether the turn-off option is offered: it is offered while fewer than 10
 * showings have been recorded. Changing the enabled flag posts an EventBus event, then either
 * schedules the weather news or cancels the matching alarm.
 */
package com.rallafen.weather.forecast.weather.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.Event;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsPreferences {
    /**
     * Names the preferences file used only for the shown date; the counter and flag go through
     * PreferenceHelper instead.
     */
    private static String prefsName = "FLAG_SHOW_WEATHER_NEWS_KEY";

    public static void saveShownDate(Context context) {
        String currentDate = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("com.utilityFLAG_SHOW_WEATHER_NEWS", currentDate);
        // commit() writes synchronously on the calling thread.
        edit.commit();
    }

    /**
     * A separate read, add one and write, so two concurrent calls can record a single increment.
     */
    public static void incrementTurnOffCount(Context context) {
        PreferenceHelper.saveIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION",
                PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context, 0) + 1, context);
    }

    public static boolean shouldShowTurnOffOption(Context context) {
        // Counts 0 through 9 give true; after the tenth recorded showing this gives false.
        return PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context, 0) < 10;
    }

    public static void setWeatherNewsEnabled(Context context, boolean enabled) {
        new PreferenceHelper().saveBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled, context);

        // Listeners are notified before the alarm is scheduled or cancelled.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);

        if (enabled) {
            WeatherUtils.scheduleWeatherNews(context);
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // cancel() affects only an alarm whose PendingIntent matches request code 1 and this
            // ScreenStateReceiver intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 1, new Intent(context, ScreenStateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        // Reads as enabled when the flag has never been saved.
        return new PreferenceHelper().getBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", context, true);
    }
}
