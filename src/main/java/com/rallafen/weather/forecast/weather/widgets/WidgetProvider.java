/*
 * Drives a home-screen weather widget: for each widget id it finds the address saved for that
 * widget, loads cached weather for it on a background task, and fills a RemoteViews layout with
 * time, date, address, summary, icon, background and temperature. When no address is found, an
 * empty layout is shown instead, and tapping it opens the settings screen. Missing or stale data
 * is sent to WidgetService as a refresh request. Shared state in WidgetStateManager (busy address
 * ids, refreshing widgets, saved positions) decides whether a refresh starts and whether the
 * spinner shows. Button taps come back to onReceive as broadcasts carrying an action extra.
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
import com.rallafen.weather.forecast.weather.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Holds "C" or "F" and stays at "C" until loadPreferences runs. Rendering methods read it, so
     * preferences must be loaded before a layout is built.
     */
    private String temperatureUnit = "C";
    /**
     * Holds "12h" or "24h" and is set by loadPreferences. It picks between the "hh:mm a" and
     * "HH:mm" patterns.
     */
    private String timeFormat = "12h";
    /**
     * Created lazily by updateWidget or onReceive, whichever runs first on this instance.
     */
    private WidgetDataManager dataManager;
    /**
     * Only the most recently started task is kept. Starting a task for another widget replaces
     * this reference without cancelling the earlier task.
     */
    private WeatherTask currentTask = null;
    private PreferenceHelper preferences = new PreferenceHelper();

    public WidgetProvider() {
        super();
    }

    /**
     * Renders one widget. When an address exists, the drawing happens later in populateViews after
     * WeatherTask finishes, so this method returns before the widget changes on screen.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (dataManager == null) {
            dataManager = new WidgetDataManager();
        }
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The saved position selects this widget's address. A null result means no location is
        // set, and the empty layout is shown instead.
        Address address = dataManager.selectAddress(context, WidgetStateManager.getWidgetAddressPosition(context, appWidgetId), appWidgetId);

        // construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget);
        if (address == null) {
            loadPreferences(context);
            views = createEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // The key built from latitude and longitude is used both to load the cached weather
            // and as the address id checked against WidgetStateManager.busyAddressIds. It is empty
            // when the address has no geometry.
            String key = address.getGeometry() == null ? "" : WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            // Cancelling the previous task for the same widget keeps its result from being applied
            // after the newer task's. A cancelled AsyncTask does not call onPostExecute.
            if (currentTask != null && currentTask.widgetId == appWidgetId) {
                currentTask.cancel(true);
            }
            currentTask = new WeatherTask(context, appWidgetManager, appWidgetId, views, address, key);
            // The string argument reaches doInBackground but is not read by doLoad.
            currentTask.execute("");
        }
    }

    /**
     * Chooses what to show in three tiers: current conditions if their hour matches the device's
     * hour, otherwise the hourly entry for the device's hour, otherwise placeholders plus a
     * refresh request. It also wires the tap targets and then pushes the finished views to the
     * widget.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String addressId, WeatherEntity weatherEntity) {
        boolean refreshStarted = false;
        String strDayInWeek = DateTimeUtils.formatDateWithPattern(context, "EEE");
        String currentDate = DateTimeUtils.formatMediumDate(context);
        // The device offset is the raw zone offset plus the DST saving when daylight time is in
        // effect now. For example, a raw offset of 3,600,000 ms plus a saving of 3,600,000 ms
        // gives 7,200,000 ms.
        int offset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offset += TimeZone.getDefault().getDSTSavings();
        }
        currentDate = strDayInWeek + " " + currentDate;
        // The 24-hour form is computed first and replaced when the 12-hour preference is set.
        String currentTime = DateTimeUtils.formatCurrentTime(offset, "HH:mm");
        if (timeFormat.equals("12h")) {
            currentTime = DateTimeUtils.formatCurrentTime(offset, "hh:mm a");
        }
        remoteViews.setTextViewText(R.id.tv_date_time, currentTime);
        remoteViews.setTextViewText(R.id.tv_day_widget, currentDate);
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        // A default background is set before any data check and is replaced only when a matching
        // hour or current conditions are found.
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        if (weatherEntity != null) {
            int localOffset = offset;
            try {
                // The entity stores its offset as hours in a string, so "5.5" becomes 5.5 ×
                // 3,600,000 = 19,800,000 ms. Any parse failure yields 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                offset = 0;
            }

            // the device's local offset is always used for display
            if (offset != localOffset) {
                offset = localOffset;
            }

            String time = DateTimeUtils.formatCurrentTime(offset, "HH:mm");
            if (timeFormat.equals("12h")) {
                time = DateTimeUtils.formatCurrentTime(offset, "hh:mm a");
            }

            // Both hours are formatted as "yyMMddHH" with the same offset, so equality means the
            // same calendar hour. A null data hour falls through to the hourly search.
            String currentHour = DateTimeUtils.formatCurrentTime(offset, "yyMMddHH");
            String currentHourOfData = DateTimeUtils.formatTime(weatherEntity.getCurrently().getTime() * 1000L, offset, "yyMMddHH");
            DataHour dataHourSelected = null;
            if (currentHourOfData == null || !currentHour.equals(currentHourOfData)) {
                boolean hasTime = false;
                List<DataHour> dataHours = weatherEntity.getHourly().getData();
                // The search stops at the first entry whose hour matches, and null entries are
                // skipped.
                for (int index = 0; index < dataHours.size(); index++) {
                    DataHour dataHour = dataHours.get(index);
                    if (dataHour != null) {
                        if (currentHour.equals(DateTimeUtils.formatTime(dataHour.getTime() * 1000L, offset, "yyMMddHH"))) {
                            hasTime = true;
                            dataHourSelected = dataHour;
                            break;
                        }
                    }
                }
                // When no hourly entry matches the current hour, the summary, icon and temperature
                // views are left unset, and only the defaults set above are applied until the
                // refresh below brings newer data.
                if (hasTime) {
                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHourSelected.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(dataHourSelected.getIcon()));
                    remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackgrounds.getWidgetBackground(dataHourSelected.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        // Temperatures are handled as Fahrenheit, converted, then rounded once for
                        // display. For example, 83.4 converts to 28.6 and is shown as 29.
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(dataHourSelected.getTemperature())));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHourSelected.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    // Setting a null bitmap clears any image on this view, so only the resource
                    // backgrounds set above remain visible.
                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                }
                // Cached data older than 30 minutes (1,800,000 ms) triggers a background
                // refresh. The stale values are still shown in the meantime.
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000L) {
                    // The full address is sent with a null id, so the service gets the location
                    // itself rather than a lookup key.
                    requestWeatherRefresh(context, address, null);
                }
            } else {
                // The data already belongs to the current hour, so no staleness check or refresh
                // request is made in this branch.
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackgrounds.getWidgetBackground(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            }
        } else {
            refreshStarted = false;
            // A refresh is requested only if this address is not already being fetched, which
            // keeps duplicate requests out of WidgetService. The flag refreshStarted records that a
            // request was made here.
            if (!WidgetStateManager.busyAddressIds.contains(addressId)) {
                requestWeatherRefresh(context, address, null);
                refreshStarted = true;
            }
            // Placeholders stand in until the requested data arrives and a later update redraws
            // the widget.
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackgrounds.getWidgetBackground(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }

        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent previousIntent = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        // Next and previous get click intents but are hidden, so in this layout only the refresh
        // button and the widget body can be tapped.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateManager.isWidgetRefreshing(appWidgetId));
        // The spinner replaces the refresh button while WidgetStateManager marks this widget as
        // refreshing, or when a refresh was just requested above.
        if (WidgetStateManager.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (refreshStarted) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent widgetIntent = new Intent(context, SettingActivity.class);
        // Setting the action to the widget id makes each widget's intent distinct under
        // Intent.filterEquals. Without it, all widgets would share one PendingIntent at request
        // code 0, and FLAG_UPDATE_CURRENT would overwrite each one's location extra.
        widgetIntent.setAction(String.valueOf(appWidgetId));
        widgetIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        widgetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Each preference is parsed with Boolean.parseBoolean, so only a case-insensitive "true"
     * selects 12-hour time or Fahrenheit. A missing value or any other text gives 24-hour time and
     * Celsius.
     */
    public void loadPreferences(Context context) {
        String value = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
        if (Boolean.parseBoolean(value)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        value = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
        if (Boolean.parseBoolean(value)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Builds the layout shown when a widget has no address: date, time in the current format, a
     * default background, and a tap target that opens SettingActivity with the widget id.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        //Current date
        String strDayInWeek = DateTimeUtils.formatDateWithPattern(context, "EEE");
        String currentDate = DateTimeUtils.formatMediumDate(context);
        currentDate = strDayInWeek + " " + currentDate;
        views.setTextViewText(R.id.tv_day_widget_empty, currentDate);
        // Get Background
        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        // Get Time
        if (timeFormat.equals("12h")) {
            // The time uses the system clock directly, with no offset adjustment like the one in
            // populateViews.
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // As in populateViews, the id in the action keeps each widget's settings intent separate
        // at request code 0.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return views;
    }

    /**
     * Builds the broadcast that a widget button sends back to this class. The plain action name
     * goes in an extra, which onReceive reads. The action string is the name plus the id, for
     * example "WIDGET_REFRESH7" for widget 7, so each button on each widget gets its own
     * PendingIntent.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.ombre.forecastWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address with a null id (from populateViews) or a null address with an
     * id (from the refresh tap). The service gets both extras either way.
     */
    public void requestWeatherRefresh(Context context, Address address, String addressId) {
        Intent widget_refresh_intent = new Intent(context, WidgetService.class);
        widget_refresh_intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        widget_refresh_intent.putExtra("ADDRESS_ENTITY", address);
        widget_refresh_intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueue(context, widget_refresh_intent);
    }

    /**
     * The framework calls this when the first instance of the widget is placed. It enqueues a
     * WidgetService job whose intent has no extras.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent widget_refresh_intent = new Intent(context, WidgetService.class);
            WidgetService.enqueue(context, widget_refresh_intent);
        } catch (Exception e) {
        }
    }

    /**
     * Called when the last instance is removed. Shared widget state is reset and a running
     * WidgetService is stopped before the superclass call.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateManager.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is updated in its own try block, so an exception while rendering one does
        // not stop the others.
        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Handles this provider's own button broadcasts first. The superclass call afterwards still
     * dispatches standard widget broadcasts such as updates to onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // Stays -1 when the widget id extra is absent. If the extra is present without an int
            // value, INVALID_APPWIDGET_ID is used.
            int appWidgetId = -1;
            String action = "";
            if (extras.containsKey("com.ombre.forecastWIDGET_ACTION")) {
                action = extras.getString("com.ombre.forecastWIDGET_ACTION", "");
            }
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // Broadcasts without the action extra, such as framework updates, leave action empty
            // and are passed straight to the superclass.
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
                    // The refresh tap removes this address from the busy set, marks the widget as
                    // refreshing, and calls WeatherUtils.updateWidgets before requesting data. A
                    // redraw through populateViews then shows the spinner, and because the id is
                    // no longer busy, a render with no data may request a refresh as well.
                    String addressId = WidgetStateManager.getWidgetAddressId(context, appWidgetId);
                    if (WidgetStateManager.busyAddressIds.contains(addressId)) {
                        WidgetStateManager.busyAddressIds.remove(addressId);
                    }
                    WidgetStateManager.setRefreshingAddress(appWidgetId, addressId);
                    WeatherUtils.updateWidgets(context);
                    requestWeatherRefresh(context, null, addressId);
                }
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Loads cached weather off the main thread. AsyncTask runs onPostExecute on the main thread,
     * where populateViews applies the result. A cancelled task skips that step, so its views are
     * never pushed.
     */
    private class WeatherTask extends AsyncTask<String, Integer, WeatherEntity> {

        private Context context;
        private int widgetId;
        private AppWidgetManager manager;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherTask(Context context,
                           AppWidgetManager manager,
                           int widgetId,
                           RemoteViews views,
                           Address address,
                           String locationKey) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        protected WeatherEntity doLoad(String... params) {
            // Preferences are reloaded before each load, so the unit and time format used by
            // populateViews reflect the latest settings.
            WidgetProvider.this.loadPreferences(context);
            // The location key may be empty when the address had no geometry. A null result leads
            // populateViews to show placeholders and request a refresh.
            return dataManager.getWeatherEntity(context, locationKey);
        }

        protected void onLoaded(WeatherEntity entity) {
            WidgetProvider.this.populateViews(context, manager, widgetId, views, address, locationKey, entity);
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return doLoad(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Hands the loaded entity, possibly null, to populateViews together with the widget
            // id, views and address captured when the task was created.
            onLoaded(weatherEntity);
        }
    }
}
