/*
 * Obtains one device location fix and turns it into the saved "current location" address.
 * onHandleWork connects a Google Play services client and waits up to 60 seconds on a latch.
 * onConnected asks for a single high-accuracy update, and onLocationChanged stores the fix and
 * starts FetchAddressIntentService. That service's result returns through LocationResultReceiver
 * to GeocodeResultTask; if it gave no text or failed, a web geocode request follows and
 * AddressLookupTask parses its JSON. Either success path saves an Address under
 * KEY_OBJECT_ADDRESS, marks current weather for update, broadcasts the service's action and calls
 * onAddressSaved. Every broadcast counts the latch down, which ends the job.
 */
package com.rallafen.weather.forecast.weather.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.PlaceCache;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.GeoPlace;
import com.rallafen.weather.forecast.weather.models.address.AddressLocation;
import com.rallafen.weather.forecast.weather.models.address.Components;
import com.rallafen.weather.forecast.weather.models.address.CurrentLocation;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.location.Geometry;
import com.rallafen.weather.forecast.weather.network.NetworkListener;
import com.rallafen.weather.forecast.weather.network.RequestType;
import com.rallafen.weather.forecast.weather.network.UrlBuilder;
import com.rallafen.weather.forecast.weather.network.WeatherRequestHelper;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationService extends JobIntentService implements Response.ErrorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.location.LocationListener, LocationSource.OnLocationChangedListener, NetworkListener {
    private GoogleApiClient apiClient;
    private LocationResultReceiver resultReceiver;
    /**
     * Set by requestAddress and cleared when a geocoder result arrives. While it is still true, a
     * reconnect in onConnected asks for the address again.
     */
    protected boolean locationRequested = false;
    /**
     * Null until the first fix. The geocoding and saving steps read it, and skip their work or
     * fail inside their catch blocks while it is null.
     */
    protected Location lastLocation;
    private Context appContext;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * The same job id 104654 is used for every enqueue of this class, as JobIntentService
     * requires. Enqueue failures are printed, not thrown.
     */
    public static void enqueue(Context context, Intent intent) {
        try {
            enqueueWork(context, LocationService.class, 104654, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        resultReceiver = new LocationResultReceiver(new Handler());
        createApiClient();
        registerReceiver(this.providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * A client is built only when Play services report SUCCESS; otherwise apiClient stays null and
     * connectClient does nothing. An exception is reported with the service's broadcast.
     */
    protected synchronized void createApiClient() {
        try {
            int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
            if (availability == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception ex) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * When a provider changes, turning GPS on reconnects the client to get a new fix; otherwise
     * the last fix, if any, is geocoded again.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                connectClient();
            } else {
                resumeLocationUpdate();
            }
        }
    };

    /**
     * Disconnecting first makes connect start a new connection, so onConnected runs again and a
     * new update is requested.
     */
    private void connectClient() {
        disconnectClient();
        if (apiClient == null) {
            createApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectClient() {
        if (apiClient == null) {
            return;
        }
        if (apiClient.isConnected() || apiClient.isConnecting()) {
            apiClient.disconnect();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Each work item gets a new latch. await returns after 60 seconds even if no broadcast
        // came, and an interruption ends the wait early.
        lookupDone = new CountDownLatch(1);
        connectClient();
        // The job lasts until the lookup's result is broadcast, so onDestroy does not disconnect
        // before the fix arrives.
        try {
            lookupDone.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * A broadcast sent from onCreate counts down this initial latch, which onHandleWork then
     * replaces.
     */
    private CountDownLatch lookupDone = new CountDownLatch(1);

    /**
     * Every broadcast of this service reports the lookup's success or failure.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        // The broadcast goes out before the count-down, and count-downs after zero have no effect,
        // so repeated broadcasts do no harm.
        super.sendBroadcast(intent);
        lookupDone.countDown();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(this.providerReceiver);
        disconnectClient();
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (appContext == null) {
            return;
        }
        try {
            if (hasLocationPermission(appContext)) {
                LocationRequest request = LocationRequest.create();
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                request.setInterval(10000);
                request.setFastestInterval(1000);
                request.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }
            if (locationRequested) {
                requestAddress();
            }
        } catch (Exception e) {
        }
    }

    @TargetApi(23)
    public boolean hasLocationPermission(Context context) {
        final int fineLocationPermissionCheckResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        final int coarseLocationPermissionCheckResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineLocationPermissionCheckResult == PackageManager.PERMISSION_GRANTED
                && coarseLocationPermissionCheckResult == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int i) {
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        disconnectClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored; a real one replaces lastLocation before geocoding reads it.
        if (location != null) {
            lastLocation = location;
            requestAddress();
        }
    }

    /**
     * Resolves the address of the last known location again, if there is one.
     */
    private void resumeLocationUpdate() {
        if (lastLocation != null) {
            requestAddress();
        }
    }

    /**
     * Any exception, such as a missing location service, is treated as GPS disabled.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager mLocationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The web geocode request is sent only with a network connection. Its reply arrives in
     * onSuccess or onFailure tagged ADDRESS_DETAILS.
     */
    private void requestAddressFromCoordinates(double latitude, double longitude) {
        try {
            if (UtilsLib.isNetworkConnect(this)) {
                WeatherRequestHelper mHelper = new WeatherRequestHelper();
                String url = UrlBuilder.buildGeocodeUrl(latitude, longitude);
                mHelper.getTextWithListener(url, "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        notifyLocationFailed();
    }

    private AddressLookupTask addressTask;

    @Override
    public void onSuccess(RequestType type, String response, String key) {
        if (type == RequestType.ADDRESS_DETAILS) {
            if (response != null && !response.isEmpty()) {
                if (addressTask != null) {
                    addressTask.cancel(true);
                    addressTask = null;
                }
                addressTask = new AddressLookupTask(this, response);
                addressTask.execute("");
            }
        }
    }

    /**
     * Builds a short "region, country" name by appending, in component order, the long_name of an
     * administrative_area_level_1 component and ", " plus the long_name of a country component.
     * For example, [Ontario (admin level 1), Canada (country)] gives "Ontario, Canada". A null
     * result gives "", and an exception falls back to the result's full formatted address.
     */
    private String formatAddress(AddressLocation result) {
        String formattedAddress = "";
        if (result == null) {
            return formattedAddress;
        }
        try {
            StringBuilder addressBuilder = new StringBuilder();
            ArrayList<Components> items = result.address_components;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).types.contains("administrative_area_level_1")) {
                    addressBuilder.append(items.get(i).long_name);
                }
                if (items.get(i).types.contains("country")) {
                    addressBuilder.append(", ");
                    addressBuilder.append(items.get(i).long_name);
                }
            }
            return addressBuilder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            formattedAddress = result.getFormatted_address();
        }
        return formattedAddress;
    }

    @Override
    public void onFailure(RequestType type, int errorType, String messageError) {
        if (type == RequestType.ADDRESS_DETAILS) {
            notifyLocationFailed();
        }
    }

    /**
     * Runs the web geocode reply off the main thread. With the full-address setting off, the saved
     * name is the short form from formatAddress; otherwise it is the service's full formatted
     * address. The coordinates come from lastLocation. The place cache stores the chosen name as
     * the full name and the formatAddress form as the short name.
     */
    private class AddressLookupTask extends AsyncTask<String, Integer, Boolean> {
        Context context;
        private String addressJson;

        AddressLookupTask(Context context, String addressJson) {
            this.addressJson = addressJson;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            CurrentLocation items = parseAddressJson(addressJson);
            // No results, or JSON that failed to parse, still broadcasts, so the job's wait ends
            // without a saved address.
            if (items == null || items.getResults().isEmpty()) {
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                return false;
            }

            try {
                String addressName = items.getResults().get(0).getFormatted_address();
                String formattedAddress = formatAddress(items.getResults().get(0));
                if (!WeatherUtils.isFullAddressEnabled(context)) {
                    addressName = formattedAddress;
                }
                Address current = new Address();
                Geometry geometry = new Geometry(
                        new com.rallafen.weather.forecast.weather.models.location.Location(
                                lastLocation.getLatitude(),
                                lastLocation.getLongitude()));
                current.setFormatted_address(addressName);
                current.setGeometry(geometry);
                // The address is saved before the broadcast, so receivers that read
                // KEY_OBJECT_ADDRESS see the new value.
                PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", context);
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                Intent intentResult = new Intent("com.droidteam.weather.location.service");
                sendBroadcast(intentResult);
                onAddressSaved();
                WeatherUtils.updateWidgets(context);
                DecimalFormat df = new DecimalFormat("#.####");
                GeoPlace place = new GeoPlace();
                place.latitude = df.format(lastLocation.getLatitude());
                place.longitude = df.format(lastLocation.getLongitude());
                place.full_address_name = addressName;
                place.short_address_name = formattedAddress;
                PlaceCache.savePlace(context, place);
            } catch (Exception e) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Parses in two steps, to a JsonObject and then to CurrentLocation. Any exception, such as
     * malformed JSON, returns null, which AddressLookupTask treats as having no results.
     */
    private CurrentLocation parseAddressJson(String addressJson) {
        try {
            Gson gson = new Gson();
            JsonObject rootObj = gson.fromJson(addressJson, JsonObject.class);
            return gson.fromJson(rootObj, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Uses the same action as a successful save, with no extras, so it notifies receivers and
     * releases the job's wait.
     */
    private void notifyLocationFailed() {
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    /**
     * Handles the FetchAddressIntentService result. Code 0 with text saves that text directly.
     * Code 0 with empty text, or any other code, falls back to the web geocode request. Nothing
     * happens when there is no fix. locationRequested is cleared first, so a later reconnect does
     * not request the address again.
     */
    private class GeocodeResultTask extends AsyncTask<String, Integer, Boolean> {
        int resultCode;
        Bundle resultData;

        GeocodeResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            locationRequested = false;
            String mAddressOutput = resultData.getString("com.ombre.forecast.RESULT_DATA_KEY");
            if (lastLocation != null) {
                if (resultCode == 0) {
                    if (mAddressOutput == null || mAddressOutput.isEmpty()) {
                        requestAddressFromCoordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
                    } else {
                        Address current = new Address();
                        Geometry geometry = new Geometry(
                                new com.rallafen.weather.forecast.weather.models.location.Location(
                                        lastLocation.getLatitude(),
                                        lastLocation.getLongitude()));
                        current.setFormatted_address(mAddressOutput);
                        current.setGeometry(geometry);
                        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", appContext);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        Intent intentResult = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(intentResult);
                        onAddressSaved();
                    }
                } else {
                    DebugLog.loge("ERROR: " + mAddressOutput);
                    requestAddressFromCoordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Marks a request as pending and starts geocoding lastLocation, which is null if no fix has
     * arrived yet.
     */
    public void requestAddress() {
        locationRequested = true;
        this.startFetchAddressService();
    }

    /**
     * Passes this service's receiver and lastLocation; FetchAddressIntentService sends its answer
     * back through that receiver. Start failures are swallowed.
     */
    protected void startFetchAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.ombre.forecast.RECEIVER", resultReceiver);
            intent.putExtra("com.ombre.forecast.LOCATION_DATA_EXTRA", lastLocation);
            appContext.startService(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Widgets are refreshed every time; the notification alarm is set only when
     * KEY_NOTIFICATION_ONGOING is true.
     */
    public void onAddressSaved() {
        WeatherUtils.updateWidgets(this);
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotificationAlarm();
        }
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so repeated calls reset the alarm
     * rather than add another. The first trigger is now, and NotificationService is also started
     * at once.
     */
    private void scheduleNotificationAlarm() {
        // Repeats the ongoing notification refresh every 30 minutes
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES * 2,
                pendingIntent);
        startService(new Intent(this, NotificationService.class));
    }

    /**
     * Each result cancels the previous GeocodeResultTask and starts a new one, so only the latest
     * geocoder answer is acted on.
     */
    class LocationResultReceiver extends ResultReceiver {

        public LocationResultReceiver(Handler handler) {
            super(handler);

        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (geocodeTask != null) {
                geocodeTask.cancel(true);
                geocodeTask = null;
            }
            geocodeTask = new GeocodeResultTask(resultCode, resultData);
            geocodeTask.execute("");
        }
    }

    private GeocodeResultTask geocodeTask;
}
