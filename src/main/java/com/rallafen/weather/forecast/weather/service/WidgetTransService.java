/*
 * Refreshes weather widgets as a JobIntentService queued under job ID 103230. A queued
 * WIDGET_REFRESH intent yields an Address, taken from the extras or loaded by id, and
 * refreshForAddress either starts network location for a current address without coordinates or
 * checks stored weather for its coordinates. Stored weather that is missing or at least 30 minutes
 * old triggers a WeatherFetcher request. The onSuccess and onFailure callbacks pass replies to
 * AsyncTasks that save weather, build the current address from an IP lookup, clear or set flags in
 * WidgetStateManager and redraw widgets. While the service lives, a Handler message also redraws
 * every widget each 30 minutes.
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
 * This one instance receives both its periodic Handler message and the network callbacks of the
 * LocationDetector and WeatherFetcher it creates, so they all work on the same fields.
 */
public class WidgetTransService extends JobIntentService implements Handler.Callback ,NetworkListener {

    public WidgetTransService() {
        // The message code is fixed once here, and every Handler call in the class goes through
        // this field.
        this.refreshMessageWhat = 22;
        this.addressTask = null;
        this.weatherTask = null;



    }

    /**
     * JobIntentService expects one job ID per service class, and 103230 marks this one, distinct
     * from the 103400 that WidgetService uses. A queuing failure is only printed.
     */
    public static void enqueue(Context context, Intent intent) {
        try {
            enqueueWork(context, WidgetTransService.class, 103230, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigned in onCreate; every helper, loader and inner task reaches the service's Context
     * through it.
     */
    private Context context;
    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        // Both are built with this service as their listener, before any work is handled, so their
        // replies come back to onSuccess and onFailure here.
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
        // Intents without extras are ignored, and any exception while reading them is logged and
        // ends the job quietly.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras.containsKey("WIDGET_REFRESH")) {
                    Address address = (Address) extras.getSerializable("ADDRESS_ENTITY");
                    if (address == null) {
                        // The id is only looked up when no serialized Address came with the
                        // intent; a null result from the loader means nothing is refreshed.
                        String addressId = extras.getString("ADDRESS_ENTITY_ID");
                        address = WeatherUtils.loadAddress(this.context, addressId);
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
        // Drops the pending periodic redraw; returning true asks JobIntentService to run the
        // interrupted work again later.
        cancelRefresh();
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling before super.onDestroy keeps the Handler from delivering a redraw to a
            // destroyed service.
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * May run on the job's worker thread or inside LocationTask's background step. With no
     * network, or while the screen is off, it returns early. If the power check throws,
     * interactive stays true and the refresh continues.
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
                // Below API 20 isInteractive is unavailable, so isScreenOn is used instead.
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
            // A current-location address still lacking geometry needs coordinates first: network
            // detection replies later through onSuccess, and LocationService is also queued when
            // location is enabled.
            if (address.isCurrentAddress && address.getGeometry() == null) {
                this.locationApi.detectFromNetwork(this.context);
                if (LocationSettings.getInstance().isLocationEnabled(this.context)) {
                    Intent intent = new Intent(this.context, LocationService.class);
                    LocationService.enqueue(this.context, intent);
                }
            } else {
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();
                // Cancelling the previous task means its onPostExecute never runs, so only the
                // latest address can lead to a fetch.
                if (this.addressTask != null) {
                    this.addressTask.cancel(true);
                }
                // For example, 40.7 and -74.0 give the key "40.7,-74.0"; the same string form is
                // set on the fetcher before a network request.
                String latLngKey = lat + "," + lng;
                this.addressTask = new AddressWeatherTask(this, latLngKey, lat, lng);
                // The String[] goes to the raw Object... parameter as the array itself, so the
                // cast in doInBackground succeeds; its one element is not used.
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
        WeatherUtils.updateWidgets(this.context);
    }

    /**
     * Converts the reply to a JsonObject and then to LocationNetwork; any parse error is printed
     * and gives null, which LocationTask handles in its catch block.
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
     * The Handler is created on first use, on the calling thread's looper, with this service as
     * its Callback. Existing messages with the code are removed first, so only one redraw is ever
     * pending, and each call restarts the delay.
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
     * Runs after a failed weather request: it reads stored weather for cityKey in the background
     * and settles the widget's flags on the main thread.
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
            // When nothing is stored, the key is marked busy; the refreshing mark is cleared in
            // both cases so the widget is no longer shown as loading.
            if (weatherEntity == null) {
                WidgetStateManager.busyAddressIds.add(this.cityKey);
            }
            WidgetStateManager.clearRefreshingAddress(this.cityKey);
            WeatherUtils.updateWidgets(WidgetTransService.this.context);
        }
    }

    /**
     * Looks up cached weather for one coordinate pair in the background and, on the main thread,
     * reuses it or starts a fetch.
     */
    private class AddressWeatherTask  extends AsyncTask{
        private Context context;
        private String latLngKey;
        double latitude;
        double longitude;
        WeatherEntity weatherResult;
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
           // The result is kept in weatherResult as well as returned to onPostExecute.
           weatherResult= ApplicationModules.getInstance().getWeatherData(this.context, this.latLngKey);
           return weatherResult;
        }

        /**
         * A coordinate of exactly 0.0 leads to no fetch and no flag change. Example: data
         * 1,900,000 ms old meets the 1,800,000 ms limit and is fetched again, while data 900,000
         * ms old is reused.
         */
        protected void onAddressWeatherLoaded(WeatherEntity weatherEntity) {
            // Cached data younger than 30 minutes is reused, otherwise it is fetched again
            if (this.latitude == 0.0 || this.longitude == 0.0) {
            } else if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                // The fetcher gets the same "lat,lng" concatenation that was used to read the
                // cache in refreshForAddress.
                WidgetTransService.this.weatherApi.setLocationKey(this.latitude + "," + this.longitude);
                WidgetTransService.this.weatherApi.fetchWeatherHourly( this.latitude, this.longitude,0L);
            } else {
                // The refreshing flag is cleared under the buildLocationKey form of the key, and the
                // widgets are redrawn one second later on the looper of the calling thread.
                WidgetStateManager.clearRefreshingAddress(WeatherUtils.buildLocationKey(this.latitude, this.longitude));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(WidgetTransService.this.context);
                    }
                },1000);
            }

        }
    }

    /**
     * Processes a successful reply in the background: weather is stamped and saved under its key,
     * and an IP location is turned into the current address, which is then refreshed.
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
            this.response = response;
            this.latLngKey = latLngKey;
            this.context = context;
            this.requestType = requestType;
        }

        /**
         * The result is always true; it only triggers the redraw in onLocationResolved.
         */
        protected Boolean resolveLocation(String... strings) {
            if (this.requestType.equals(RequestType.WEATHER_REQUEST)) {
                this.weatherResult = GsonHelper.fromJson(this.response, WeatherEntity.class);
                if (this.weatherResult != null) {

                    // The receive time stored here is what onAddressWeatherLoaded later measures
                    // the 30-minute age from.
                    this.weatherResult.setUpdatedTime(System.currentTimeMillis());
                    if ( this.latLngKey != null) {
                        ApplicationModules.getInstance().saveWeatherData(WidgetTransService.this.context, this.latLngKey, this.weatherResult);
                    }
                    // With fresh data saved, the key loses both its refreshing and busy marks so
                    // the widget displays it.
                    WidgetStateManager.clearRefreshingAddress(this.latLngKey);
                    if (WidgetStateManager.busyAddressIds.contains(this.latLngKey)) {
                        WidgetStateManager.busyAddressIds.remove(this.latLngKey);
                    }

                }

            } else if (this.requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // A null LocationNetwork makes the first getter throw, which sends control to the
                // catch block.
                LocationNetwork location = WidgetTransService.this.parseLocation(this.response);
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(location.getCity() + "," + location.getCountry());
                    address.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                    // The preference writes happen only after a full parse: the address under
                    // KEY_OBJECT_ADDRESS, plus a flag that current weather needs updating.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", this.context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(this.context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    address.setFormatted_address(this.context.getString(R.string.txt_advertisement));
                    // The widgets key an address without geometry as ""; marked busy, their redraws
                    // do not ask for it again until a manual refresh.
                    WidgetStateManager.busyAddressIds.add("");
                }
                // The refresh is re-entered from the worker thread with the newly built current
                // address, only when it has coordinates, so a failed parse does not repeat the lookup.
                if (address.getGeometry() != null) {
                    WidgetTransService.this.refreshForAddress(address);
                }
            }
            return true;
        }

        protected void onLocationResolved(Boolean success) {
            // Called on the main thread after the background step, redrawing every widget
            // regardless of success.
            WeatherUtils.updateWidgets(WidgetTransService.this.context);
        }
    }
}
