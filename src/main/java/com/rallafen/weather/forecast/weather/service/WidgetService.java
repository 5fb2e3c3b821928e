/*
 * Keeps home-screen weather widgets up to date as a JobIntentService. Queued work with a
 * WIDGET_REFRESH flag carries an Address, or an id from which one is loaded. refreshForAddress
 * then does one of two things: for a current-location address without coordinates it starts
 * network location, and otherwise it reads stored weather for the coordinates and asks
 * WeatherFetcher for new data when that weather is missing or 30 minutes old. Replies come back
 * through the NetworkListener callbacks, and small AsyncTasks save the data, update the shared
 * flags in WidgetStateManager and redraw the widgets. A Handler message also redraws every widget
 * every 30 minutes until it is cancelled.
 */
package com.rallafen.weather.forecast.weather.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.LocationSettings;
import com.rallafen.weather.forecast.weather.helpers.GsonHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.LocationNetwork;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.location.Geometry;
import com.rallafen.weather.forecast.weather.models.location.Location;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.LocationDetector;
import com.rallafen.weather.forecast.weather.network.NetworkListener;
import com.rallafen.weather.forecast.weather.network.RequestType;
import com.rallafen.weather.forecast.weather.network.WeatherFetcher;
import com.rallafen.weather.forecast.weather.widgets.WidgetStateManager;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Serves as the Handler.Callback for its own redraw message and as the NetworkListener passed to
 * its LocationDetector and WeatherFetcher, so all of these paths share this instance's fields.
 */
public class WidgetService extends JobIntentService implements Handler.Callback ,NetworkListener {
    public WidgetService() {
        // 22 is only a message code; scheduleRefresh, cancelRefresh and handleMessage all compare
        // against this field, so changing it here keeps them consistent.
        this.refreshMessageWhat = 22;
        this.addressTask = null;
        this.weatherTask = null;
    }

    /**
     * enqueueWork needs one fixed job ID per service class, and 103400 is this service's ID, so no
     * other JobIntentService may use it. An exception while queuing is printed and swallowed, so
     * callers get no sign that nothing was queued.
     */
    public static void enqueue(Context context, Intent intent) {
        try {
            enqueueWork(context, WidgetService.class, 103400, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set in onCreate and passed to every loader and helper; handleMessage reads null here as a
     * service that was never created.
     */
    private Context context;
    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        // The fetchers report back through onSuccess and onFailure on this instance,
        // so they must be built before any work is handled.
        this.locationApi = new LocationDetector(this);
        this.weatherApi = new WeatherFetcher(this);
        // Periodic widget refresh every 30 minutes
        scheduleRefresh(1800000L);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Only intents with extras are handled. Anything else, or any exception while reading the
        // extras, ends the job with no refresh.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras.containsKey("WIDGET_REFRESH")) {
                    // A serialized Address takes priority, and the stored address is loaded by id
                    // only when none was attached. If neither gives an address, nothing happens.
                    Address address = (Address) extras.getSerializable("ADDRESS_ENTITY");
                    if (address == null) {
                        this.addressId = extras.getString("ADDRESS_ENTITY_ID");
                        address = WeatherUtils.loadAddress(this.context, this.addressId);
                    }
                    if (address != null) {
                        DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                        refreshForAddress(address);
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // Returning true asks JobIntentService to reschedule the interrupted work, after the
        // pending periodic redraw has been dropped.
        cancelRefresh();
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // Removes the pending redraw so the Handler keeps no message for a destroyed service.
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Holds the id of the last address that onHandleWork loaded by id; an Address passed in
     * directly leaves it unchanged.
     */
    String addressId;
    /**
     * Called on the worker thread from onHandleWork and from LocationTask's background step. It
     * does nothing when offline or for a null address. An exception in the power check is
     * swallowed, which leaves interactive true so the refresh goes ahead.
     */
    public void refreshForAddress(Address address) {
        boolean interactive = true;
        if (!UtilsLib.isNetworkConnect(this.context)) {
            return;
        }
        if (address == null) {
        } else {
            DebugLog.logd("address_id: " + address.getFormatted_address());
            try {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // isInteractive exists only from API 20, so older releases fall back to
                // isScreenOn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    interactive = powerManager.isInteractive();
                } else {
                    interactive = powerManager.isScreenOn();
                }
                // Skip the refresh while the screen is off
                if (!interactive) {
                    return;
                }
            } catch (Exception ex) {
            }
            // A current-location address with no coordinates yet is first resolved through network
            // location. The result arrives later in onSuccess.
            if (address.isCurrentAddress && address.getGeometry() == null) {
                this.locationApi.detectFromNetwork(this.context);
                if (LocationSettings.getInstance().isLocationEnabled(this.context)) {
                    Intent intent = new Intent(this.context, LocationService.class);
                    LocationService.enqueue(this.context, intent);
                }
            } else {
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();
                // Only the newest lookup acts: a cancelled AsyncTask skips onPostExecute, so an
                // older address cannot start a fetch after a newer one.
                if (this.addressTask != null) {
                    this.addressTask.cancel(true);
                }
                // Double.toString joins the coordinates, so 48.85 and 2.35 give "48.85,2.35". This
                // is the same concatenation that onAddressWeatherLoaded later gives to
                // setLocationKey.
                String latLngKey = lat + "," + lng;
                this.addressTask = new AddressWeatherTask(this, latLngKey, lat, lng);
                // A raw AsyncTask takes Object..., and a String[] is passed as that array itself,
                // which is why doInBackground can cast params back to String[]. The single
                // placeholder element is never read.
                this.addressTask.execute(new String[]{""});
            }
        }
    }
    @Override
    public void onSuccess(RequestType requestType, String response, String latLngKey) {
        if (this.locationTask != null) {
            this.locationTask.cancel(true);
            this.locationTask = null;
        }
        this.locationTask = new LocationTask(requestType, this, response, latLngKey);
        this.locationTask.execute(new String[]{""});
        WeatherUtils.updateWidgets(WidgetService.this.context);
    }

    /**
     * Parses in two steps, text to JsonObject and then JsonObject to LocationNetwork. Malformed
     * JSON is printed and null is returned, which LocationTask handles in its catch block.
     */
    private LocationNetwork parseLocation(String response) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(gson.fromJson(response, JsonObject.class), new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public void onFailure(RequestType requestType, int code, String latLngKey) {
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (this.weatherTask != null) {
                this.weatherTask.cancel(true);
            }
            this.weatherTask = new WeatherTask(this, latLngKey);
            this.weatherTask.execute(new String[]{""});
        }
    }
    /**
     * The Handler is created lazily with this service as its Callback, on the looper of the first
     * caller, which is onCreate's thread. Earlier messages are removed first so at most one
     * refresh is pending, and a repeated call only pushes the next redraw back by delayMillis.
     */
    public void scheduleRefresh(long delayMillis) {
        if (this.handler == null) {
            this.handler = new Handler(this);
        }
        this.handler.removeMessages(this.refreshMessageWhat);
        Message message = new Message();
        message.what = this.refreshMessageWhat;
        this.handler.sendMessageDelayed(message, delayMillis);

    }
    public void cancelRefresh() {

        if (this.handler != null) {
            this.handler.removeMessages(this.refreshMessageWhat);
        }
    }
    private LocationDetector locationApi;
    private WeatherFetcher weatherApi;
    private Handler handler;
    private LocationTask locationTask;
    private final int refreshMessageWhat;
    AddressWeatherTask addressTask;
    WeatherTask weatherTask;
    @Override
    public boolean handleMessage(Message message) {
        if (message.what == refreshMessageWhat) {
            WeatherUtils.updateWidgets(this.context);
            if (this.context != null) {
                scheduleRefresh(1800000L);
            }
        }
        return false;
    }

    /**
     * Fallback after a failed weather request: it reads stored data for cityKey off the main
     * thread, then updates flags and redraws widgets on the main thread.
     */
    private class WeatherTask  extends AsyncTask {
        private Context context;
        private String cityKey;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onWeatherLoaded((WeatherEntity) result);
        }

        public WeatherTask(Context context, String cityKey) {
            this.context = context;
            this.cityKey = cityKey;
        }

        protected WeatherEntity loadWeather(String... strings) {
            return ApplicationModules.getInstance().getWeatherData(this.context, this.cityKey);
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            // Null means nothing is stored for the key, so the key is marked busy. In either case
            // its refreshing state ends, so the widget stops waiting.
            if (weatherEntity == null) {
                WidgetStateManager.busyAddressIds.add(this.cityKey);
            }
            WidgetStateManager.clearRefreshingAddress(this.cityKey);
            WeatherUtils.updateWidgets(WidgetService.this.context);
        }
    }

    /**
     * Reads stored weather for one address's coordinates in the background, then decides on the
     * main thread whether a network fetch is needed.
     */
    private class AddressWeatherTask  extends AsyncTask{
        private Context context;
        private String latLngKey;
        private double latitude;
        private double longitude;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCachedWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAddressWeatherLoaded((WeatherEntity) result);
        }

        public AddressWeatherTask(Context context, String latLngKey, double latitude, double longitude) {
            this.context = context;
            this.latLngKey = latLngKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        protected WeatherEntity loadCachedWeather(String... strings) {

            return ApplicationModules.getInstance().getWeatherData(this.context, this.latLngKey);
        }

        /**
         * When either coordinate is exactly 0.0, nothing is fetched and the refreshing flag stays
         * set. Age check example: data stamped at 1,000,000 ms and read at 2,700,000 ms is
         * 1,700,000 ms old, below 1,800,000, so it is reused.
         */
        protected void onAddressWeatherLoaded(WeatherEntity weatherEntity) {
            // Cached data younger than 30 minutes is reused, otherwise it is fetched again
            if (this.latitude == 0.0 || this.longitude == 0.0) {
            } else if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                // The key given to the fetcher is the same "lat,lng" concatenation that
                // refreshForAddress used for the cache lookup.
                WidgetService.this.weatherApi.setLocationKey(this.latitude + "," + this.longitude);
                WidgetService.this.weatherApi.fetchWeatherHourly( this.latitude, this.longitude,0L);
            } else {
                // The cache-hit path builds its key with WeatherUtils.buildLocationKey instead of
                // the concatenated latLngKey.
                WidgetStateManager.clearRefreshingAddress(WeatherUtils.buildLocationKey(this.latitude, this.longitude));
                // new Handler() binds to the current thread's looper. Since onPostExecute runs on
                // the main thread, the redraw runs there one second later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(WidgetService.this.context);
                    }
                },1000);
            }

        }
    }

    /**
     * Handles a successful reply off the main thread. A weather payload is time-stamped and saved.
     * An IP-location payload becomes the current address, and a refresh is started for it.
     */
    private class LocationTask  extends AsyncTask{
        private Context context;
        private String latLngKey;
        private RequestType requestType;
        private String response;
        private WeatherEntity weatherResult = null;

        @Override
        protected Object doInBackground(Object[] params) {
            return resolveLocation((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLocationResolved((Boolean) result);
        }

        LocationTask(RequestType requestType, Context context, String response, String latLngKey) {
            this.requestType = requestType;
            this.response = response;
            this.latLngKey = latLngKey;
            this.context = context;
        }

        /**
         * Always returns true; onLocationResolved ignores the value and only redraws.
         */
        protected Boolean resolveLocation(String... strings) {
            if (this.requestType.equals(RequestType.WEATHER_REQUEST)) {
                this.weatherResult = GsonHelper.fromJson(this.response, WeatherEntity.class);
                if (this.weatherResult != null) {

                    // onAddressWeatherLoaded checks this stamp against its 30-minute limit, so
                    // data counts as fresh from the moment it is received.
                    this.weatherResult.setUpdatedTime(System.currentTimeMillis());
                    if (this.latLngKey != null) {
                        ApplicationModules.getInstance().saveWeatherData(WidgetService.this.context, this.latLngKey, this.weatherResult);
                    }
                    // A successful fetch removes both the refreshing mark and the busy mark for
                    // the key, so the widget can show the new data.
                    WidgetStateManager.clearRefreshingAddress(this.latLngKey);
                    if (WidgetStateManager.busyAddressIds.contains(this.latLngKey)) {
                        WidgetStateManager.busyAddressIds.remove(this.latLngKey);
                    }

                }

            } else if (this.requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // If parseLocation returns null, the first getter below throws and control goes to
                // the catch block.
                LocationNetwork location = WidgetService.this.parseLocation(this.response);
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(location.getCity() + "," + location.getCountry());
                    address.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                    // The address is stored under KEY_OBJECT_ADDRESS and current weather is
                    // flagged for an update, both only when parsing succeeded.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", this.context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(this.context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    address.setFormatted_address(this.context.getString(R.string.txt_advertisement));
                    // The widgets key an address without geometry as ""; marked busy, their redraws
                    // do not ask for it again until a manual refresh.
                    WidgetStateManager.busyAddressIds.add("");
                }
                // This is called from the background thread. Only an address with geometry is
                // refreshed; one without would go back through network detection and repeat the
                // failed lookup.
                if (address.getGeometry() != null) {
                    WidgetService.this.refreshForAddress(address);
                }
            }
            return true;
        }

        protected void onLocationResolved(Boolean success) {
            // Runs on the main thread after resolveLocation and redraws every widget, whatever the
            // result.
            WeatherUtils.updateWidgets(WidgetService.this.context);
        }
    }
}
