/*
 * Drives a home-screen weather widget: on each update it picks the widget's stored address, loads
 * cached weather off the main thread, and fills a RemoteViews layout with current conditions, six
 * hourly slots and button intents. updateWidget starts a WeatherLoadTask whose onPostExecute calls
 * bindWidget on the main thread, while a null address shows the empty layout instead. Missing or
 * stale data enqueues WidgetService to refresh, and WidgetStateManager's shared busy set and
 * refreshing flags decide whether the refresh button or its animation shows. Button taps return as
 * broadcasts to onReceive, told apart by an extra, which move between addresses or force a
 * refresh. loadSettings must run before binding, because the unit and time-format fields it sets
 * are read throughout.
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
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.DataHour;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class KWidgetProvider extends AppWidgetProvider {
    private WidgetDataManager dataLoader;
    /**
     * Read by every temperature binding; "C" means convert the Fahrenheit source values, and any
     * other value shows them as they are. loadSettings overwrites it.
     */
    private String temperatureUnit = "C";
    /**
     * "12h" selects the "hh:mm a" patterns and anything else selects "HH:mm"; set by loadSettings.
     */
    private String timeFormat = "12h";
    /**
     * Holds only the most recently started load; updateWidget compares its widget id so that it
     * cancels only a load for the same widget.
     */
    private WeatherLoadTask loadTask = null;

    private PreferenceHelper preferences = new PreferenceHelper();


    /**
     * Resolves the address shown at this widget's stored position and, when one exists, hands it
     * with a fresh RemoteViews to an async load whose result reaches bindWidget; with no address
     * it pushes the empty layout at once.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, final int appWidgetId) {
        // Created lazily here and in onReceive, since either entry point may be the first to run
        // on this provider instance.
        if (dataLoader == null) {
            dataLoader = new WidgetDataManager();
        }
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        Address addressItem = dataLoader.selectAddress(context, WidgetStateManager.getWidgetAddressPosition(context, appWidgetId), appWidgetId);
        final RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_kwidget);
        if (addressItem == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyWidget(context, appWidgetId));
        } else {
            // The location key built from latitude and longitude is the id used for the cache
            // lookup and the busy-set check; without geometry it is an empty string.
            String addressId = addressItem.getGeometry() == null ? "" : WeatherUtils.buildLocationKey(addressItem.getGeometry().getLocation().getLat(), addressItem
                    .getGeometry().getLocation().getLng());
            // A newer load for the same widget cancels the older one; when onUpdate covers several
            // widgets, the previous widget's task runs on, so each widget is rebound.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, updateViews, addressItem, addressId);
            loadTask.execute("");
        }
    }

    /**
     * Fills the layout from a loaded entity, or with placeholders and a refresh request when the
     * entity is null. It then wires the buttons and the open-settings tap, and pushes the views to
     * the widget; it runs on the main thread from onPostExecute.
     */
    private void bindWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId,
                            final RemoteViews updateViews, Address addressItem, String addressId, WeatherEntity entity) {

        String day = DateTimeUtils.formatDateWithPattern(context,"EEE")+" "+ DateTimeUtils.formatMediumDate(context);
        // Device offset from UTC in milliseconds, with daylight saving added when it applies now;
        // for example, a raw offset of 3,600,000 plus a 3,600,000 saving gives 7,200,000.
        int offsetMillis = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offsetMillis += TimeZone.getDefault().getDSTSavings();
        }
        DateTimeUtils.formatCurrentTime(offsetMillis, "HH:mm");

        updateViews.setTextViewText(R.id.tv_day_widget, day);
        updateViews.setTextViewText(R.id.tv_address_widget, addressItem.getFormatted_address());
        boolean refreshStarted = false;


        if (entity == null) {

            // A refresh is requested only when no refresh is already marked busy for this address
            // id, and the flag makes the animation show further down.
            if (!WidgetStateManager.busyAddressIds.contains(addressId)) {
                this.startRefreshService(context, addressItem, null);
                refreshStarted = true;
            }
            updateViews.setTextViewText(R.id.tv_address_widget, "--");
            updateViews.setTextViewText(R.id.tv_summary_widget, "--");
            updateViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(""));
            updateViews.setTextViewText(R.id.tv_temperature_widget, "");
            updateViews.setTextViewText(R.id.tv_temperature_type, "");

        } else {

            // Humidity is a fraction; 0.63 becomes 63 after rounding, shown as "63%".
            updateViews.setTextViewText(R.id.hudimity, Math.round(entity.getCurrently().getHumidity() * 100) + "%");

            // Precipitation unit 0, which is also the default, shows millimetres; the "#.######"
            // pattern keeps at most six decimals and drops trailing zeros, so 2.5 shows as "2.5".
            int type = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            String preValue;
            if (type == 0) {
                preValue = new DecimalFormat("#.######").format(WeatherUtils.inchToMm(entity.getCurrently().getPrecipIntensity())) + " " + context.getString(R.string.mm_str);
                updateViews.setTextViewText(R.id.precipitation, preValue);
            } else {
                preValue = entity.getCurrently().getPrecipIntensity() + context.getString(R.string.inch_str);
                updateViews.setTextViewText(R.id.precipitation, preValue);
            }


            int offset = 0;
            try {
                // The entity offset is in hours as text, so "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000 ms; a null or unparsable value leaves 0 and is logged.
                offset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);

            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Whatever the entity reports, the device offset computed above ends up as the offset
            // used to format hourly times and to pick the current hour.
            if (offset != offsetMillis) {
                offset = offsetMillis;
            }

            // The last-updated time uses the setting chosen in loadSettings; uppercasing turns a
            // lowercase am/pm marker into capitals.
            if (timeFormat.equals("12h")) {
                updateViews.setTextViewText(R.id.updated_time,
                        UtilsLib.getDateTime(entity.getUpdatedTime(), "hh:mm a").toUpperCase());
            } else {
                updateViews.setTextViewText(R.id.updated_time,
                        UtilsLib.getDateTime(entity.getUpdatedTime(), "HH:mm").toUpperCase());
            }

            // The six hourly slots are filled before the current-hour check, so they show even
            // when no hourly entry matches.
            bindHourlyForecast(updateViews, entity, offset);

            // Hours are compared as "yyMMddHH" keys, for example "24031514", so two times match
            // only when they share the same date and hour at this offset.
            String currentHour = DateTimeUtils.formatCurrentTime(offset, "yyMMddHH");

            String hourOfData = DateTimeUtils.formatTime(entity.getCurrently().getTime() * 1000, offset, "yyMMddHH");
            // When the "currently" block is not from the present hour, the first non-null hourly
            // entry with the same hour key stands in for it; with no match, the summary, icon and
            // temperature keep whatever they held.
            if (hourOfData == null || !currentHour.equals(hourOfData)) {
                DataHour itemSelect = null;
                ArrayList<DataHour> mList = entity.getHourly().getData();
                boolean isResult = false;
                for (int index = 0; index < mList.size(); index++) {
                    DataHour item = mList.get(index);
                    if (item != null) {
                        hourOfData = DateTimeUtils.formatTime(item.getTime() * 1000, offset, "yyMMddHH");
                        if (currentHour.equals(hourOfData)) {
                            itemSelect = item;
                            isResult = true;
                            break;
                        }
                    }
                }

                if (isResult) {

                    updateViews.setTextViewText(R.id.tv_address_widget, addressItem.getFormatted_address());
                    updateViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(itemSelect.getSummary(), context));
                    updateViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(itemSelect.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        // The source temperature is Fahrenheit; it is converted, then rounded once.
                        updateViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(itemSelect.getTemperature())));
                        updateViews.setTextViewText(R.id.tv_temperature_type, "° C");
                    } else {
                        updateViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(itemSelect.getTemperature()));
                        updateViews.setTextViewText(R.id.tv_temperature_type, "° F");
                    }
                }

                // Cached data 30 minutes old or older (1,800,000 ms) starts a background
                // refresh, also when no hourly entry matches the present hour.
                if (System.currentTimeMillis() - entity.getUpdatedTime() >= 30 * 60 * 1000) {
                    this.startRefreshService(context, addressItem, null);
                }
            } else {
                updateViews.setTextViewText(R.id.tv_address_widget, addressItem.getFormatted_address());
                updateViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(entity.getCurrently().getSummary(), context));
                updateViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(entity.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    updateViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(entity.getCurrently().getTemperature())));
                    updateViews.setTextViewText(R.id.tv_temperature_type, "° C");
                    // Today's minimum and maximum come from the first daily entry, so this branch
                    // needs a non-empty daily list; the hourly-substitute branch leaves them
                    // unset.
                    DataDay itemDate = entity.getDaily().getData().get(0);
                    updateViews.setTextViewText(R.id.min_temp, Math.round(WeatherUtils.fahrenheitToCelsius(itemDate.getTemperatureMin())) + "°C");
                    updateViews.setTextViewText(R.id.max_temp, Math.round(WeatherUtils.fahrenheitToCelsius(itemDate.getTemperatureMax())) + "°C");
                } else {
                    updateViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(entity.getCurrently().getTemperature()));
                    updateViews.setTextViewText(R.id.tv_temperature_type, "° F");
                    DataDay itemDate = entity.getDaily().getData().get(0);
                    updateViews.setTextViewText(R.id.min_temp, Math.round(itemDate.getTemperatureMin()) + "°F");
                    updateViews.setTextViewText(R.id.max_temp, Math.round(itemDate.getTemperatureMax()) + "°F");
                }
            }
            // The UV value is set in both branches, as the getter returns it.
            updateViews.setTextViewText(R.id.uv_index, entity.getCurrently().getUvIndex());


        }
        // Each button gets its own broadcast PendingIntent whose action text carries the widget
        // id, so widgets and buttons never share one intent.
        PendingIntent nextIntent = this.buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent prevIntent = this.buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshIntent = this.buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        updateViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        updateViews.setOnClickPendingIntent(R.id.iv_previous_widget, prevIntent);
        updateViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

        // The next and previous arrows are always hidden, so in this layout only refresh and the
        // body tap respond.
        updateViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        updateViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateManager.isWidgetRefreshing(appWidgetId));
        // The refresh icon and its animation are mutually exclusive; the shared refreshing state
        // for this widget decides which one shows.
        if (!WidgetStateManager.isWidgetRefreshing(appWidgetId)) {
            updateViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        } else {
            updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        // A refresh started above in this same pass forces the animation, even if the shared state
        // has not yet marked the widget.
        if (refreshStarted) {
            updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent detailIntent = new Intent(context, SettingActivity.class);
        // Setting the widget id as the action makes each widget's activity intent distinct,
        // because PendingIntent matching ignores extras and request code 0 is shared; otherwise
        // FLAG_UPDATE_CURRENT would overwrite one widget's address extra with another's.
        detailIntent.setAction(String.valueOf(appWidgetId));
        detailIntent.putExtra("KEY_LOCATION_WIDGET", addressItem.getFormatted_address());
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingDetailIntent = PendingIntent.getActivity(context, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.main_view, pendingDetailIntent);
        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
    }

    /**
     * Both settings are stored as strings; Boolean.parseBoolean yields true only for "true" in any
     * case, so a missing key (null) or any other text selects 24h and Celsius.
     */
    public void loadSettings(Context context) {
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }


    /**
     * Layout for a widget with no address: it shows today's date and the current time and opens
     * the settings activity with the widget id attached, using the same per-widget action trick as
     * bindWidget.
     */
    public RemoteViews buildEmptyWidget(Context context, int appWidgetId) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        updateViews.setTextViewText(R.id.tv_day_widget_empty,  DateTimeUtils.formatDateWithPattern(context,"EEE")+" "+DateTimeUtils.formatMediumDate(context));
        if (timeFormat.equals("12h")) {
            updateViews.setTextViewText(R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            updateViews.setTextViewText(R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent detailIntent = new Intent(context, SettingActivity.class);
        detailIntent.setAction(String.valueOf(appWidgetId));
        detailIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingDetailIntent = PendingIntent.getActivity(context, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingDetailIntent);
        return updateViews;
    }

    /**
     * Builds a broadcast back to this provider. onReceive reads the button name from the extra,
     * not from the action; the action, for example "WIDGET_REFRESH7", only keeps the
     * PendingIntents of widgets and buttons apart.
     */
    private PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.ombre.forecastWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Queues WidgetService work carrying the address object and its id; callers pass only one of
     * them, either the object from bindWidget or the id from a refresh tap, and leave the other
     * null.
     */
    public void startRefreshService(Context context, Address addressItem, String addressId) {
        Intent refreshIntent = new Intent(context, WidgetService.class);
        refreshIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        refreshIntent.putExtra("ADDRESS_ENTITY", addressItem);
        refreshIntent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueue(context, refreshIntent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent refreshIntent = new Intent(context, WidgetService.class);
            WidgetService.enqueue(context, refreshIntent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateManager.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                Intent service = new Intent(context, WidgetService.class);
                context.stopService(service);
            }
        } catch (Exception e) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Settings are loaded first, because the bindings that each widget's load triggers later
        // read the unit and time-format fields.
        this.loadSettings(context);
        for (int appWidgetId : appWidgetIds) {
            // Each widget is updated inside its own try, so an exception for one id is logged and
            // the remaining ids still update.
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
        // The super call goes first so the framework still routes update, enable and disable
        // broadcasts to the methods above; the code below handles only intents that carry the
        // button extra.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        String action = "";
        // Without the id extra, -1 is passed to the handlers below.
        int appWidgetId = -1;
        if (extras.containsKey("com.ombre.forecastWIDGET_ACTION")) {
            action = extras.getString("com.ombre.forecastWIDGET_ACTION", "");
        }
        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);
            if (dataLoader == null) {
                dataLoader = new WidgetDataManager();
            }
            // The three checks are independent ifs, but an action string equals at most one of
            // them.
            if (action.equals("WIDGET_NEXT")) {
                dataLoader.showNextAddress(context, appWidgetId);
            }
            if (action.equals("WIDGET_PREVIOUS")) {
                dataLoader.showPreviousAddress(context, appWidgetId);
            }
            if (action.equals("WIDGET_REFRESH")) {
                // A manual refresh first clears any stale busy mark for this widget's address id,
                // so the request is not blocked; it then marks the widget refreshing and redraws
                // all widgets to show the animation before queuing the service with only the id.
                String addressId = WidgetStateManager.getWidgetAddressId(context, appWidgetId);
                if (WidgetStateManager.busyAddressIds.contains(addressId)) {
                    WidgetStateManager.busyAddressIds.remove(addressId);
                }
                WidgetStateManager.setRefreshingAddress(appWidgetId, addressId);
                WeatherUtils.updateWidgets(context);
                startRefreshService(context, null, addressId);
            }
        }
    }


    /**
     * Fills six fixed slots from the first six hourly entries, so the hourly list must hold at
     * least six items; get(i) throws on a shorter list. Times use the given offset and the same
     * unit rules as the main temperature.
     */
    private void bindHourlyForecast(final RemoteViews updateViews, final WeatherEntity entity, int offsetMillis) {
        final int[] imgIcon = new int[]{
                R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6};
        final int[] txtTime = new int[]{
                R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4, R.id.time_5, R.id.time_6};
        final int[] txtTemp = new int[]{
                R.id.temp_1, R.id.temp_2, R.id.temp_3, R.id.temp_4, R.id.temp_5, R.id.temp_6};

        ArrayList<DataHour> mList = entity.getHourly().getData();
        for (int i = 0; i < imgIcon.length; i++) {

            if (timeFormat.equals("12h")) {
                updateViews.setTextViewText(txtTime[i],
                        DateTimeUtils.formatTime(mList.get(i).getTime() * 1000, offsetMillis, "hh:mm a").toUpperCase());
            } else {
                updateViews.setTextViewText(txtTime[i],
                        DateTimeUtils.formatTime(mList.get(i).getTime() * 1000, offsetMillis, "HH:mm").replaceAll("\\.", "").toUpperCase());
            }

            if (temperatureUnit.equals("C")) {
                updateViews.setTextViewText(txtTemp[i],
                        String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(mList.get(i).getTemperature()))) + "°C");
            } else {
                updateViews.setTextViewText(txtTemp[i],
                        String.valueOf(Math.round(mList.get(i).getTemperature())) + "°F");
            }


            updateViews.setImageViewResource(imgIcon[i], WeatherUtils.getWeatherIcon(mList.get(i).getIcon()));
        }
    }

    /**
     * Carries one widget's views and address from updateWidget to bindWidget. The cache read runs
     * in doInBackground off the main thread, and binding runs in onPostExecute on the main thread;
     * a task cancelled first never reaches onPostExecute, so its views are never pushed.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews updateViews;
        private Address addressItem;
        private String addressId;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews updateViews
                , Address addressItem, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.updateViews = updateViews;
            this.addressItem = addressItem;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return fetchWeather(params);
        }


        @Override
        protected void onPostExecute(WeatherEntity result) {
            showWeather(result);
        }

        /**
         * The execute arguments are not used; the entity is looked up only by the address id
         * captured at construction.
         */
        protected WeatherEntity fetchWeather(String... locations) {
            return dataLoader.getWeatherEntity(context, addressId);
        }

        protected void showWeather(WeatherEntity result) {
            bindWidget(context, appWidgetManager, appWidgetId, updateViews, addressItem, addressId, result);
        }
    }
}
