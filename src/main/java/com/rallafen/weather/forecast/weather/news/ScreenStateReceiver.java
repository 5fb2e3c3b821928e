package com.rallafen.weather.forecast.weather.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.network.BaseApplication;
import com.utility.DebugLog;

/**
 * Shows the weather news overlay when a broadcast arrives. It does nothing if the app reports
 * its main screen visible or the weather news preference is off.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String alarmClock = intent.getStringExtra("seAlarmClock");
        DebugLog.loge("action: " + action);
        DebugLog.loge("alarmClock: " + alarmClock);
        boolean isScreenOn = false;
        PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }

        if(! BaseApplication.isActivityVisible()){
            // A false stored value returns early. The dialog is started only when the preference is
            // true or missing.
            boolean isShowWeatherEnabled = WeatherNewsPreferences.isWeatherNewsEnabled(context);

            if(!isShowWeatherEnabled){
                return;
            }else {
                showDailyNewsDialog(context);
            }
        }


    }

    public void showDailyNewsDialog(Context context){
        // Without overlay permission the feature is switched off, so later broadcasts stop trying.
        if(WeatherUtils.hasOverlayPermission(context)){
            // GetDataService shows the news card, fetching stale data first.
            GetDataService.enqueueWork(context, GetDataService.class, GetDataService.jobId, new Intent(context, GetDataService.class));
        }else {
            WeatherNewsPreferences.setWeatherNewsEnabled(context,false);
        }

    }
}
