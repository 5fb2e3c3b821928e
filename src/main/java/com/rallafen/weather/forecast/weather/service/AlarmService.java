/*
 * Refreshes a weather notification when an intent's HOUR_OF_DAY extra matches the current hour and
 * the time is at most ten minutes past it. refreshWeather picks an address: the saved
 * current-location address, or else the first saved address. It then shows a notification at once
 * from cached weather for that address's coordinates. It requests fresh data only when there is no
 * cache entry or the entry is at least 15 minutes old. The network response is parsed by
 * WeatherFetchTask, saved under the same coordinate key and shown again. The fields address,
 * addressTitle and weatherEntity carry state between refreshWeather, the fetch callbacks and
 * showNotification.
 */
package com.rallafen.weather.forecast.weather.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.rallafen.weather.forecast.weather.MainActivity;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.GsonHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.NetworkListener;
import com.rallafen.weather.forecast.weather.network.RequestType;
import com.rallafen.weather.forecast.weather.network.WeatherFetcher;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The onFailure and onErrorResponse callbacks are empty, so a failed fetch leaves whatever
 * notification refreshWeather already showed from the cache.
 */
public class AlarmService extends IntentService implements Response.ErrorListener, NetworkListener {
    /**
     * Replaced on each refreshWeather call and may become null there; WeatherFetchTask reads it
     * later to build the key under which fresh data is saved.
     */
    private Address address = new Address();

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without extras there is no hour to compare against, so the intent is dropped.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        if (intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            // The current hour and minute are parsed from the current time formatted with the "HH"
            // and "mm" patterns. For example, with HOUR_OF_DAY 7, handling at 07:08 refreshes,
            // while handling at 07:11 or at 08:05 does nothing.
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);
            // Only react within the scheduled hour's first minutes (the alarms fire at minute 6-10)
            if (hour == currentHour && currentMinutes <= 10) {
                refreshWeather();
            }
        }
    }

    /**
     * Set from the chosen address in refreshWeather; used both as the notification title and, on
     * Android O and later, as the channel name.
     */
    private String addressTitle;

    /**
     * Builds and posts notification 1100 from weatherEntity, and returns early when there is no
     * weather yet. It is called once with cached data and again after a network fetch, so the
     * second call replaces the first notification.
     */
    private void showNotification() {
        Intent intentResult = new Intent(this, MainActivity.class);
        intentResult.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (weatherEntity == null) {
            return;
        }
        Currently currently = weatherEntity.getCurrently();
        // The temperature is treated as Fahrenheit, passed through fahrenheitToCelsius and
        // rounded, so a converted 20.6 shows as "21°C (...)".
        String summary = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
        // The preference is stored as a string; Boolean.parseBoolean is true only for "true" in
        // any letter case, so a missing or other value keeps the Celsius text.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
            summary = Math.round(currently.getTemperature()) + "°F" + " (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
        }
        int icon = WeatherUtils.getWeatherIcon(currently.getIcon());

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification must name a channel. Every other channel id of the app is
        // deleted first, so only this one remains. A failure while deleting is printed, and the
        // channel is still created. Creating an existing id again only updates its name, here the
        // current address title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "com.ombre.forecast_Notification_weather_8.6.8";
            String CHANNEL_NAME = addressTitle;
            try {
                List<NotificationChannel> notificationChannels = mNotificationManager.getNotificationChannels();
                for (NotificationChannel item : notificationChannels) {
                    if (!CHANNEL_ID.equals(item.getId())) {
                        mNotificationManager.deleteNotificationChannel(item.getId());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            builder = new Notification.Builder(this, CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
        } else {
            builder = new Notification.Builder(this);
        }

        // The fixed id 1100 makes each post replace the previous one, and refreshWeather cancels
        // the same id when there is no address. FLAG_CANCEL_CURRENT replaces any earlier tap
        // intent, which opens MainActivity.
        mNotificationManager.notify(1100
                , builder.setContentIntent(PendingIntent.getActivity(this, 0, intentResult, PendingIntent.FLAG_CANCEL_CURRENT))
                        .setContentTitle(addressTitle)
                        .setContentText(summary)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(icon).build()
        );
    }

    /**
     * Holds the weather shown last. It is filled from the cache in refreshWeather and overwritten
     * in onPostExecute only when a fetched response parsed.
     */
    private WeatherEntity weatherEntity;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * When the current-location flag is set, the address is read as Gson JSON from preferences
     * using a TypeToken for Address. Otherwise the first entry of the saved address list is used.
     */
    private void refreshWeather() {
        boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type addressType = new TypeToken<Address>() {
        }.getType();

        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, this);
        } else {
            List<Address> data = Preference.getAddressList(this);
            if (data == null || data.size() == 0) {
                address = null;
            } else {
                address = data.get(0);
            }
        }

        // With no address the old notification is removed; the geometry check below then also
        // fails, so nothing is fetched.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        // Coordinates are required. The key is built from Double.toString values joined by a
        // comma, for example "21.0285,105.8542". WeatherFetchTask builds the same form when
        // saving, so later lookups find the saved entry.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressTitle = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            String latlong = latitude + "," + longitude;
            WeatherEntity result = ApplicationModules.getInstance().getWeatherData(this, latlong);
            weatherEntity = result;
            // The cached weather is shown before the age check, so even stale data appears until a
            // fetch replaces it.
            showNotification();

            boolean isNeedRequest = true;
            if (result != null) {
                // For example, data updated 10 minutes ago gives 600000 ms, which is below 900000,
                // so no request is made.
                long updateTime = result.getUpdatedTime();
                // Cached data younger than 15 minutes is reused
                if (System.currentTimeMillis() - updateTime < 15 * 60 * 1000) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    isNeedRequest = false;
                }
            }

            if (isNeedRequest) {
                // Without a connection nothing is fetched, and the cached notification stays as it
                // is.
                if (UtilsLib.isNetworkConnect(this)) {
                    new WeatherFetcher(RequestType.NOTIFI_WEATHER, this).fetchWeather(latitude, longitude, 0);
                }
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String response, String key) {
        // Only NOTIFI_WEATHER responses are handled. A parse task still running is cancelled
        // first, so only the newest response updates the notification.
        if (type.equals(RequestType.NOTIFI_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, response);
            weatherTask.execute("");
        }
    }

    @Override
    public void onFailure(RequestType type, int errorType, String messageError) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    private WeatherFetchTask weatherTask;

    /**
     * Parses the response off the main thread and saves it. onPostExecute runs on the main thread,
     * publishes the result into weatherEntity and reposts the notification. The Boolean result is
     * always true and is not read.
     */
    private class WeatherFetchTask extends AsyncTask<String, Integer, Boolean> {
        Context context;
        WeatherEntity weather = null;
        String data;

        WeatherFetchTask(Context context, String data) {
            this.data = data;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            weather = GsonHelper.fromJson(data, WeatherEntity.class);
            if (weather != null) {
                // Stamping the fetch time is what lets refreshWeather's 15-minute check reuse this
                // entry on a later run.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());

                    // The address may lack geometry; the exception is then printed, and the parsed
                    // weather is still shown but not saved.
                    try {
                        double latitude = address.getGeometry().getLocation().getLat();
                        double longitude = address.getGeometry().getLocation().getLng();
                        String latlong = latitude + "," + longitude;
                        ApplicationModules.getInstance().saveWeatherData(context, latlong, weather);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If parsing failed, showNotification reposts the previously cached weather.
            if (weather != null) {
                weatherEntity = weather;
            }
            showNotification();
        }
    }
}
