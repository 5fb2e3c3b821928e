/*
 * Drives a home-screen weather widget: onUpdate loads the time-format and unit settings, then for
 * each widget id picks the address chosen for that widget. With no address it shows a setup
 * layout; otherwise a background task reads weather stored under the address's lat/lng key. When
 * the task finishes, fillWidgetViews writes time, date, address, summary, icon and temperature,
 * wires the buttons and the tap action, and pushes the views. Button taps return as broadcasts to
 * onReceive, which switches address or marks the widget refreshing and queues a WidgetService
 * request; busy and refreshing state lives in WidgetStateManager.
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
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * As a manifest-declared receiver, a fresh instance may be created for a broadcast, so these
 * fields hold only for work started from the same instance.
 */
public class NewWidgetProviderTrans extends AppWidgetProvider {

    /**
     * Created lazily by whichever of updateWidget or onReceive runs first.
     */
    private WidgetDataManager dataSource;

    /**
     * Used only for the boolean lookup in updateWidget; the unit and format reads go through the
     * static getStringKey.
     */
    private PreferenceHelper preferences = new PreferenceHelper();


    /**
     * "C" or "F"; with "C" the Fahrenheit readings are converted before display.
     */
    private String tempUnit = "C";
    /**
     * Checks compare only against "12h", so any other value renders 24-hour time.
     */
    private String timeFormat = "12h";

    /**
     * Xử lý update widget
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Same lazy creation as in onReceive, so either entry point can come first.
        if (dataSource == null) {
            dataSource = new WidgetDataManager();
        }

        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        //Lấy địa chỉ được hiển thị trên widget
        Address address = dataSource.selectAddress(context, WidgetStateManager.getWidgetAddressPosition(context, appWidgetId), appWidgetId);

        //Tạo views cho widget
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_new_trans);

        //Nếu như address rỗng thì có nghĩa là chưa cài đặt vị trí nào cả
        if (address == null) {
            //update views
            RemoteViews viewEmpty = buildEmptyViews(context, appWidgetId);
            // The setup layout replaces the whole widget, so the buttons and refresh state handled
            // in fillWidgetViews do not apply here.
            appWidgetManager.updateAppWidget(appWidgetId, viewEmpty);

        } else {
            //Lấy Id của address (LatLong) để lấy dữ liệu cached
            final String addressId = address.getGeometry() == null ? "" : WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            // Only the newest fetch task is kept; it cancels a still-running fetch for the same
            // widget id only, so the other widgets of one update batch are still filled in.
            if (fetchTask != null && fetchTask.appWidgetId == appWidgetId)
                fetchTask.cancel(true);

            // The task keeps the views and address so it can render on the main thread once the
            // read off the main thread finishes.
            fetchTask = new WeatherFetchTask(context, appWidgetManager, appWidgetId, views, address, addressId);
            // AsyncTask runs doInBackground off the main thread and then onPostExecute on the main
            // thread.
            fetchTask.execute("");
        }

    }

    /**
     * Holds the most recent task so a later updateWidget for the same id can cancel it.
     */
    private WeatherFetchTask fetchTask = null;

    /**
     * Carries everything fillWidgetViews needs, so the widget is built only after the weather read
     * returns.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        public WeatherFetchTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... args) {
            // A null result is not an error here; fillWidgetViews treats it as having no data and
            // requests a refresh.
            return loadEntity(args);
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            // AsyncTask skips onPostExecute for a cancelled task, so a replaced fetch never
            // overwrites the newer one's views.
            showWeather(entity);
        }

        protected WeatherEntity loadEntity(String... args) {
            // addressId is "" when the address has no geometry.
            return dataSource.getWeatherEntity(context, addressId); //lấy weather data thông qua address id
        }

        protected void showWeather(WeatherEntity entity) {
            fillWidgetViews(context, appWidgetManager, appWidgetId, views, address, addressId, entity);
        }
    }

    /**
     * Xử lý làm đẹp widget
     */
    private void fillWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId, WeatherEntity entity) {
        // Weekday abbreviation plus the medium date, both from the device locale.
        String date = DateTimeUtils.formatDateWithPattern(context, "EEE") + " " + DateTimeUtils.formatMediumDate(context);

        // Device offset in milliseconds, adding the DST shift when active; e.g. a UTC+1 zone in
        // summer gives 3600000 + 3600000 = 7200000.
        int currentTimezoneOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            currentTimezoneOffset += TimeZone.getDefault().getDSTSavings();
        }
        // Copy kept so the location's offset can be compared against the device's below.
        int timezoneOffset = currentTimezoneOffset;

        String time24h = DateTimeUtils.formatCurrentTime(timezoneOffset, "HH:mm");

        String time = timeFormat.equals("12h") ? DateTimeUtils.formatCurrentTime(timezoneOffset, "hh:mm a") : time24h;

        //current time
        views.setTextViewText(R.id.tv_date_time, time);

        //Day widget
        views.setTextViewText(R.id.tv_day_widget, date);

        //address widget
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        // True only when this call itself queues a refresh for missing data; it forces the spinner
        // further down.
        boolean busy = false;
        if (entity != null) {

            try {
                // The entity offset is hours as text; e.g. "5.5" gives 5.5 × 3600000 = 19800000
                // ms.
                timezoneOffset = (int) (Float.parseFloat(entity.getOffset()) * 60f * 60f * 1000f);
            } catch (Exception e) {
                DebugLog.loge(e);
                // An unparsable offset falls back to 0 before the comparison below.
                timezoneOffset = 0;
            }
            // After this check the offset always equals the device's, so hour buckets below are in
            // device local time.
            if (timezoneOffset != currentTimezoneOffset)
                timezoneOffset = currentTimezoneOffset;

            time24h = DateTimeUtils.formatCurrentTime(timezoneOffset, "HH:mm");
            time = timeFormat.equals("12h") ? DateTimeUtils.formatCurrentTime(timezoneOffset, "hh:mm a") : time24h;

            // Year, month, day and hour digits, so two instants match only when they fall in the
            // same clock hour.
            String requestClock = DateTimeUtils.formatCurrentTime(timezoneOffset, "yyMMddHH");
            // currently.time is in seconds, hence the conversion to milliseconds.
            String responeClock = DateTimeUtils.formatTime(entity.getCurrently().getTime() * 1000L, timezoneOffset, "yyMMddHH");
            // A different hour means the "currently" block is stale, so the matching hourly
            // forecast is used instead.
            if (responeClock == null || requestClock == null || !requestClock.equals(responeClock)) {
                //Tìm cập nhật current weather
                DataHour currentForecast = null;
                boolean found = false;
                // Linear scan; the first entry in the current hour wins and null entries are
                // skipped.
                for (int j = 0; j < entity.getHourly().getData().size(); j++) {
                    DataHour hour = entity.getHourly().getData().get(j);
                    if (hour == null) continue;
                    String hourClock = DateTimeUtils.formatTime(hour.getTime() * 1000L, timezoneOffset, "yyMMddHH");
                    if (requestClock.equals(hourClock)) {
                        currentForecast = hour;
                        found = true;
                        break;
                    }
                }

                // If no hourly entry matches the current hour, summary, icon and temperature are
                // left at whatever the layout holds until the refresh below brings newer data.
                if (found) {
                    //address widget
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

                    //summary weather widget
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(currentForecast.getSummary(), context));


                    //icon weather widget
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(currentForecast.getIcon()));

                    //temperatrure widget
                    if (tempUnit.equals("C")) {
                        // The Fahrenheit reading is converted, then rounded once, as the page does.
                        views.setTextViewText(R.id.tv_temperature_widget, Math.round(WeatherUtils.fahrenheitToCelsius(currentForecast.getTemperature())) + "");
                        // Label shown next to the number for the chosen unit.
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, Math.round(currentForecast.getTemperature()) + "");
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                }

                // Data older than 30 minutes (1800000 ms) triggers a background refresh while
                // the hourly value, if one matched, stays on screen.
                if ((System.currentTimeMillis() - entity.getUpdatedTime()) >= 1800000L)
                    requestRefresh(context, address, null);
            } else {

                //address widget
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

                //summary weather widget
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(entity.getCurrently().getSummary(), context));

                //icon weather widget
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(entity.getCurrently().getIcon()));

                //temperatrure widget
                if (tempUnit.equals("C")) {
                    // Same convert-then-round path as the hourly branch, applied to the current
                    // reading.
                    views.setTextViewText(R.id.tv_temperature_widget, Math.round(WeatherUtils.fahrenheitToCelsius(entity.getCurrently().getTemperature())) + "");
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, Math.round(entity.getCurrently().getTemperature()) + "");
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
            }

        } else {

            // busyAddressIds is static and shared; an address already being fetched is not queued
            // again, and busy stays false so the spinner then depends on isWidgetRefreshing.
            if (!WidgetStateManager.busyAddressIds.contains(addressId)) {
                busy = true;
                requestRefresh(context, address, null);
            } else {
                busy = false;
            }

            // Placeholders keep old values from showing while there is no data.
            views.setTextViewText(R.id.tv_address_widget, "--");

            views.setTextViewText(R.id.tv_summary_widget, "--");

            // Empty icon code selects whatever icon getWeatherIcon returns for no condition.
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(""));

            views.setTextViewText(R.id.tv_temperature_widget, "");

            views.setTextViewText(R.id.tv_temperature_type, "");


        }

        //Button Next
        PendingIntent pendingNextIntent = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        //Áp dụng button Next vào Id với action Next
        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextIntent);

        //Button Previous
        PendingIntent pendingPreviousIntent = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        //Áp dụng button Previous vào Id với action Previous
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPreviousIntent);

        //Button Refresh
        PendingIntent pendingRefreshIntent = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        //Áp dụng button Refresh vào Id với action Refresh
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefreshIntent);

        // hide navigation buttons
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        // Both navigation buttons are hidden even though their intents are attached, so only
        // refresh stays tappable.
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateManager.isWidgetRefreshing(appWidgetId));
        // Swaps the refresh button for its animation while the widget is marked refreshing.
        if (WidgetStateManager.isWidgetRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied after the refreshing check, so a refresh queued in this call shows the spinner
        // even when the widget is not marked refreshing.
        if (busy) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        final Intent settingsIntent = new Intent(context, SettingActivity.class);
        // PendingIntent matching ignores extras, so the widget id as action keeps each widget's
        // intent distinct despite the shared request code 0.
        settingsIntent.setAction(String.valueOf(appWidgetId)); // include widget id
        settingsIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address()); //put address passing to app
        // Clears any existing task so the settings screen opens fresh with the passed address.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent taskPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, taskPendingIntent); //action tap vào widget để mở app
        // Final push; every view change above takes effect only here.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public void loadPreferences(Context context) {
        // The setting is stored as text; parseBoolean is true only for "true" in any case, so null
        // or other text selects 24h.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        // Same string-to-boolean rule; anything but "true" keeps Celsius.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            tempUnit = "F";
        } else {
            tempUnit = "C";
        }
    }

    /**
     * Builds the setup layout with date and time, tapping opens SettingActivity for this widget
     * id.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String date = DateTimeUtils.formatDateWithPattern(context, "EEE") + " " + DateTimeUtils.formatMediumDate(context);
        //Day widget
        views.setTextViewText(R.id.tv_day_widget_empty, date);

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId)); // include widget id
        // Unlike the filled widget, this intent carries the widget id so the app can bind a
        // location to it.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); //put widget id passing to app
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent taskPendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, taskPendingIntent); //action tap vào widget để mở app

        return views;
    }

    /**
     * Tạo pending intent thực thi một action và trả kèt quả về broadcast receiver
     * active action bao gồm: next/prev/refresh
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // Explicit intent to this provider class, so the tap comes back to onReceive.
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId); //Thêm Id của widget vào action
        // onReceive reads this extra to pick the action.
        intent.putExtra("com.ombre.forecastWIDGET_ACTION", action);
        // Joining action and id, e.g. "WIDGET_REFRESH" with id 7 gives "WIDGET_REFRESH7", makes
        // each button of each widget a separate PendingIntent.
        intent.setAction(action + String.valueOf(appWidgetId));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Request to update data async to Weather Service
     */
    public void requestRefresh(Context context, Address address, String addressId) {
        // Callers fill one of address or addressId: fillWidgetViews passes the address, onReceive
        // only the id.
        final Intent i = new Intent(context, WidgetService.class);
        i.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        i.putExtra("ADDRESS_ENTITY", address);
        i.putExtra("ADDRESS_ENTITY_ID", addressId);

        // Work is queued through WidgetService.enqueue rather than handled on the broadcast
        // thread.
        WidgetService.enqueue(context, i);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {

            //Tạo service để chạy đồng bộ
            Intent i = new Intent(context, WidgetService.class);
            // An intent with no extras, so the service starts without a refresh request; failures
            // are swallowed.
            WidgetService.enqueue(context, i);

        } catch (Exception e) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            // Runs when the last widget is removed, clearing stored widget state before stopping
            // the service.
            WidgetStateManager.resetWidgetState(context);

            boolean svcRunning = WeatherUtils.isServiceRunning(context, WidgetService.class);

            if (svcRunning) {
                Intent i = new Intent(context, WidgetService.class);
                context.stopService(i);
            }
        } catch (Exception e) {

        }

        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Runs first so every widget below uses the current unit and time format.
        loadPreferences(context);


        // Each widget is updated in its own try, so a failure on one does not stop the rest.
        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super routes standard widget broadcasts to onUpdate, onEnabled and onDisabled; button
        // taps continue below.
        super.onReceive(context, intent);

        // Broadcasts without extras carry no widget action, so nothing more is done.
        if (intent == null || intent.getExtras() == null) return;

        Bundle extras = intent.getExtras();
        String action = "";
        // Stays -1 when the id extra is absent.
        int appWidgetId = -1;
        if (extras.containsKey("com.ombre.forecastWIDGET_ACTION")) {
            action = extras.getString("com.ombre.forecastWIDGET_ACTION", "");
        }
        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Only intents from createActionIntent carry a non-empty action.
        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);

            if (dataSource == null) {
                dataSource = new WidgetDataManager();
            }
            if (action.equals("WIDGET_NEXT")) {
                dataSource.showNextAddress(context, appWidgetId);
            }
            if (action.equals("WIDGET_PREVIOUS")) {
                dataSource.showPreviousAddress(context, appWidgetId);
            }
            if (action.equals("WIDGET_REFRESH")) {
                // Drops the address from busyAddressIds so the user's refresh marks it refreshing
                // even if an earlier request is pending.
                final String addressId = WidgetStateManager.getWidgetAddressId(context, appWidgetId);
                if (WidgetStateManager.busyAddressIds.contains(addressId))
                    WidgetStateManager.busyAddressIds.remove(addressId);

                // mark widget as refreshing for animation
                WidgetStateManager.setRefreshingAddress(appWidgetId, addressId);
                // Redraws first so the spinner shows before the service request is queued.
                WeatherUtils.updateWidgets(context);
                // Only the stored address id is sent; the address object is null.
                requestRefresh(context, null, addressId);

            }
        }

    }
}
