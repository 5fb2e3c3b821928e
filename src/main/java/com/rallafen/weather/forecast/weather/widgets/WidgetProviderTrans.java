/*
 * Draws the home-screen weather widget and handles its next, previous and refresh buttons.
 * onUpdate loads the time-format and unit preferences, then updateWidget picks each widget's saved
 * address through WidgetDataManager and starts a WeatherLoadTask. That task reads the stored
 * weather off the main thread and hands it to bindWidgetViews, which fills and pushes the
 * RemoteViews. Button presses come back to this provider as broadcasts carrying an action extra
 * and the widget id; onReceive routes next and previous to WidgetDataManager, while refresh marks
 * the widget as refreshing in WidgetStateManager and queues WidgetTransService. Per-widget address
 * and refreshing state are held in WidgetStateManager.
 */
package com.rallafen.weather.forecast.weather.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.activities.SettingActivity;
import com.rallafen.weather.forecast.weather.helpers.DateTimeUtils;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.helpers.WidgetBackgrounds;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {
    /**
     * Unit °C / °F
     */
    private String temperatureUnit = "C";

    /**
     * Format 12h / 24h
     */
    private String timeFormat = "12h";

    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Created lazily in both updateWidget and onReceive, because either can be the first method to
     * need it on this instance.
     */
    private WidgetDataManager dataManager;
    /**
     * The only task this instance keeps a handle to. updateWidget cancels it only when it belongs
     * to the same widget id, so a task for another widget runs to completion.
     */
    private WeatherLoadTask loadTask = null;

    /**
     * Resolves the widget's address from its saved index, then either shows the empty layout at
     * once or loads the weather asynchronously. As a side effect, selectAddress clamps the index
     * and saves it again.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (dataManager == null) {
            dataManager = new WidgetDataManager();
        }

        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        Address address = dataManager.selectAddress(context, WidgetStateManager.getWidgetAddressPosition(context, appWidgetId), appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);

        // With no saved addresses, the empty layout replaces the one just inflated.
        if (address == null) {
            remoteViews = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } else {
            // Uses the same location-key format that WidgetDataManager saves, so the load finds
            // the data for the address being shown. An address without geometry gets an empty key.
            String addressId = address.getGeometry() == null ? "" : WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // After AsyncTask.cancel the old task's onPostExecute does not run, so a stale result
            // cannot overwrite the newer binding for this widget.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, addressId);

            loadTask.execute("");
        }
    }

    /**
     * Fills the date, time, address and weather into the views, wires the buttons and pushes the
     * result. The weather comes from the current conditions, from a matching hourly entry, or is
     * replaced by placeholders, and a refresh may be queued along the way.
     */
    private void bindWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String addressId, WeatherEntity weatherEntity) {
        boolean isRefreshWidgetRequired = false;

        // Ngày tháng
        String date = DateTimeUtils.formatDateWithPattern(context, "EEE") + " " + DateTimeUtils.formatMediumDate(context);

        // Giờ hiện tại
        int timezoneOffset = TimeZone.getDefault().getRawOffset();
        // The device offset is the raw zone offset plus the daylight-saving amount when it is in
        // effect now: a raw 3600000 ms with 3600000 ms of savings gives 7200000 ms.
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            timezoneOffset += TimeZone.getDefault().getDSTSavings();
        }
        String time = DateTimeUtils.formatCurrentTime(timezoneOffset, "HH:mm");

        // The 24-hour text is always built first and is replaced here only for the 12h setting.
        if (timeFormat.equals("12h")) {
            time = DateTimeUtils.formatCurrentTime(timezoneOffset, "hh:mm a");
        }

        remoteViews.setTextViewText(R.id.tv_date_time, time);
        remoteViews.setTextViewText(R.id.tv_day_widget, date);
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        if (weatherEntity != null) {
            int entityOffset;
            // The data's offset is text in hours, so "5.5" gives 5.5 × 3600000 = 19800000 ms. Text
            // that does not parse falls back to 0.
            try {
                entityOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
            } catch (Exception e) {
                DebugLog.loge(e);
                entityOffset = 0;
            }
            // The device's own offset is used whenever it differs from the data's offset
            if (entityOffset != timezoneOffset) {
                entityOffset = timezoneOffset;
            }

            time = DateTimeUtils.formatCurrentTime(entityOffset, "HH:mm");

            if (timeFormat.equals("12h")) {
                time = DateTimeUtils.formatCurrentTime(entityOffset, "hh:mm a");
            }
            // Hour keys in yyMMddHH compare at hour granularity: 14:05 and 14:55 on the same day
            // share a key, but 13:59 does not.
            String currentTime = DateTimeUtils.formatCurrentTime(entityOffset, "yyMMddHH");

            // The entity's time is in seconds, so it is multiplied to milliseconds before
            // formatting.
            String updateTime = DateTimeUtils.formatTime(weatherEntity.getCurrently().getTime() * 1000L, entityOffset, "yyMMddHH");

            // Current conditions are shown only when they were taken in the current local hour;
            // otherwise the hourly list is searched for this hour.
            if (updateTime != null && currentTime.equals(updateTime)) {
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));

                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    // The stored temperature is in Fahrenheit; it is converted, then rounded once,
                    // as the page does.
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity.getCurrently().getTemperature())) + "");
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, Math.round(weatherEntity.getCurrently().getTemperature()) + "");
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }

                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                boolean isContainsWeather = false;

                ArrayList<DataHour> listHours = weatherEntity.getHourly().getData();
                DataHour data = null;

                // Stops at the first hourly entry whose hour key matches. data holds the last
                // entry examined, so it is used only when isContainsWeather is set.
                for (int j = 0; j < listHours.size(); j++) {
                    data = listHours.get(j);
                    if (data != null) {
                        String dataTime = DateTimeUtils.formatTime(data.getTime() * 1000L, entityOffset, "yyMMddHH");
                        if (!currentTime.equals(dataTime)) {
                            continue;
                        }

                        isContainsWeather = true;
                        break;
                    }
                }

                // When no hourly entry matches, the views keep only the date, time and address set
                // above until the refresh below brings newer data.
                if (isContainsWeather) {
                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(data.getSummary(), context));

                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(data.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, Math.round(WeatherUtils.fahrenheitToCelsius(data.getTemperature())) + "");
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, Math.round(data.getTemperature()) + "");
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                }

                // Data older than 30 minutes
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                    // This refresh passes the address with a null id. It is reached only when the
                    // current conditions are not from this hour.
                    startRefreshService(context, address, null);
                }
            }
        } else {
            // Ask for a refresh unless this address is already listed
            if (!WidgetStateManager.busyAddressIds.contains(addressId)) {
                // This flag forces the refresh animation below even when WidgetStateManager does
                // not mark the widget as refreshing.
                isRefreshWidgetRequired = true;
                startRefreshService(context, address, null);
            }
            // Without data the address line also shows "--", overwriting the address set above.
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackgrounds.getWidgetBackground(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }

        /** Next weather */
        PendingIntent nextIntent = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        /** Previous weather */
        PendingIntent previousIntent = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");

        /** Refresh weather */
        PendingIntent refreshIntent = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        // Each action PendingIntent is distinct per widget through its action string, so every
        // widget's buttons report their own id.
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateManager.isWidgetRefreshing(appWidgetId));

        // A widget counts as refreshing from onReceive's refresh action until its entry in
        // WidgetStateManager is emptied.
        if (WidgetStateManager.isWidgetRefreshing(appWidgetId)) {
            // Widget is refreshing
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (isRefreshWidgetRequired) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Using the widget id as the action keeps this PendingIntent distinct per widget. With
        // request code 0 and FLAG_UPDATE_CURRENT, all widgets would otherwise share one intent
        // carrying the latest extras.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Both preferences are stored as text. Only "true", in any letter case, selects 12h or
     * Fahrenheit, so a missing or different value gives 24h and Celsius.
     */
    public void loadPreferences(Context context) {
        timeFormat = "12h";
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        temperatureUnit = "C";
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Builds the layout used when no addresses are saved: date and current time only. Tapping it
     * opens SettingActivity, with the widget id as both the action and an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String date = DateTimeUtils.formatDateWithPattern(context, "EEE") + " " + DateTimeUtils.formatMediumDate(context);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, date);

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);

        return remoteViews;
    }

    /**
     * The broadcast returns to this provider class. Its action joins the button name and the
     * widget id (WIDGET_NEXT7 for widget 7), so PendingIntent matching keeps one intent per widget
     * and button. The plain button name travels in the extra that onReceive reads.
     */
    private PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent actionIntent = new Intent(context, getClass());
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        actionIntent.putExtra("com.ombre.forecastWIDGET_ACTION", action);
        actionIntent.setAction(action + String.valueOf(appWidgetId));
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return actionPendingIntent;
    }

    /**
     * Reads the stored weather off the main thread and binds the views on it. Only the latest task
     * for this provider instance is kept; starting a new one cancels the previous one for the same
     * widget id.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String addressId;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadEntity(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // onPostExecute runs on the main thread, so binding and updateAppWidget happen there.
            publishEntity(result);
        }

        protected WeatherEntity loadEntity(String... params) {
            // Uses the provider's dataManager, which updateWidget creates before starting any
            // task.
            return dataManager.getWeatherEntity(context, addressId);
        }

        protected void publishEntity(WeatherEntity result) {
            bindWidgetViews(context, appWidgetManager, appWidgetId, remoteViews, address, addressId, result);
        }
    }

    /**
     * Callers pass either an address with a null id (from bindWidgetViews) or only a location key
     * with a null address (from the refresh action). Both extras are put on the intent as given.
     */
    public void startRefreshService(Context context, Address address, String addressId) {
        Intent refreshIntent = new Intent(context, WidgetTransService.class);
        refreshIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        refreshIntent.putExtra("ADDRESS_ENTITY", address);
        refreshIntent.putExtra("ADDRESS_ENTITY_ID", addressId);

        WidgetTransService.enqueue(context, refreshIntent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Runs when the first widget is placed; the queued intent carries no extras.
        try {
            Intent refreshIntent = new Intent(context, WidgetTransService.class);
            WidgetTransService.enqueue(context, refreshIntent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        try {
            // Clearing the saved per-widget JSON and the in-memory maps means a widget added later
            // reads index -1, which selectAddress clamps to the first address.
            WidgetStateManager.resetWidgetState(context);
            boolean isRunning = WeatherUtils.isServiceRunning(context, WidgetTransService.class);
            if (isRunning) {
                Intent refreshIntent = new Intent(context, WidgetTransService.class);
                context.stopService(refreshIntent);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences are read before any widget is bound, because bindWidgetViews and
        // buildEmptyViews use the fields set here.
        loadPreferences(context);

        // Errors are caught and logged per widget, so one failure does not stop the others from
        // updating.
        for (int appWidgetId : appWidgetIds) {
            // updateWeather
            try {
                // Every widget is rebound to the address at its saved position.
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts first, such as updates and
        // deletion; the button actions handled below are not among them.
        super.onReceive(context, intent);

        if (intent == null || intent.getExtras() == null) {
            // If no extras are included, exit
            return;
        }

        Bundle extras = intent.getExtras();

        String action = "";
        // Stays -1 when the broadcast has no widget id extra.
        int appWidgetId = -1;

        if (extras.containsKey("com.ombre.forecastWIDGET_ACTION")) {
            action = extras.getString("com.ombre.forecastWIDGET_ACTION", "");
        }

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Only broadcasts built by buildActionIntent carry the action extra, so standard widget
        // broadcasts end here.
        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);

            if (dataManager == null) {
                dataManager = new WidgetDataManager();
            }

            if (action.equals("WIDGET_NEXT")) {
                dataManager.showNextAddress(context, appWidgetId);
            }

            if (action.equals("WIDGET_PREVIOUS")) {
                dataManager.showPreviousAddress(context, appWidgetId);
            }

            if (action.equals("WIDGET_REFRESH")) {
                // The key that WidgetDataManager saved for this widget is the one refreshed; it is
                // "" when nothing was saved.
                String addressId = WidgetStateManager.getWidgetAddressId(context, appWidgetId);

                // Removing the key from busyAddressIds lets bindWidgetViews queue its own refresh
                // for it again while data is missing.
                if (WidgetStateManager.busyAddressIds.contains(addressId)) {
                    WidgetStateManager.busyAddressIds.remove(addressId);
                }

                // Marking the widget as refreshing before the redraw makes bindWidgetViews swap
                // the refresh button for its animation.
                WidgetStateManager.setRefreshingAddress(appWidgetId, addressId);

                WeatherUtils.updateWidgets(context);
                startRefreshService(context, null, addressId);
            }
        }
    }
}
