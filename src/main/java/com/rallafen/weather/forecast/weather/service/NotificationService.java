/*
 * Keeps an ongoing notification that shows the current temperature for one address. onHandleIntent
 * picks the address, either the stored current location or the first saved address.
 * CachedWeatherTask then loads cached weather for that address's "lat,lng" key and shows it. When
 * no cache exists or it is 15 minutes old or more, a fetch is requested; its response goes to
 * onSuccess, and a WeatherFetchTask parses, shows and saves it. The fields address, addressName
 * and weatherEntity are written by these steps and read by showNotification. Notification id 1122
 * is used both to post and to cancel.
 */
package com.rallafen.weather.forecast.weather.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.MainActivity;
import com.rallafen.weather.forecast.weather.helpers.NotificationChecker;
import com.rallafen.weather.forecast.weather.helpers.GsonHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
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

public class NotificationService extends IntentService implements Response.ErrorListener, NetworkListener {

    /**
     * Reset to null at the start of each refreshAddressWeather; WeatherFetchTask reads it to build
     * the save key.
     */
    private Address address = new Address();
    /**
     * Used both as the notification channel name and as the address text in the notification.
     */
    private String addressName;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Written by both tasks and read by showNotification.
     */
    private WeatherEntity weatherEntity;
    /**
     * Only one parse task is kept; a newer response cancels the older task.
     */
    private WeatherFetchTask weatherTask;

    public NotificationService() {
        // IntentService uses this name for its worker thread.
        super("NotificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NotificationService", "onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("NotificationService", "onHandleIntent");
        refreshAddressWeather();
    }

    public void refreshAddressWeather() {
        // KEY_CURRENT_LOCATION selects between the stored current-location address and the first
        // entry of the saved address list.
        boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = (new TypeToken<Address>() {
        }).getType();
        // Cleared first so that an address from an earlier intent is never reused.
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() > 0) {
                address = addressList.get(0);
            }
        }
        if (address == null) {
            // With no address, any existing notification is removed.
            NotificationManagerCompat.from(this).cancel(1122);
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressName = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // The lock is held only while the task is created and started.
            synchronized (this) {
                // Same "lat,lng" form that the save path uses, for example "21.03,105.85".
                String latLng = lat + "," + lng;
                new CachedWeatherTask(this, latLng, lat, lng).execute("");
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showNotification() {
        boolean isTempIsOn = this.preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        // When the ongoing-temperature preference is off, the notification is cancelled even if
        // weather data exists.
        if (!isTempIsOn) {
            NotificationManagerCompat.from(this).cancel(1122);
        } else {
            if (weatherEntity == null) {
                // With no weather loaded, any notification already shown is left unchanged.
                return;
            }

            Currently currentWeather = weatherEntity.getCurrently();
            // The unit is stored as a string; any value other than "true" (ignoring case) means
            // Celsius.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            int temp;
            String temperature;

            // Negative temperatures are shifted to the icon indices reserved for them
            if (isFahrenheit) {
                // The source temperature is in Fahrenheit, since the Celsius branch converts it.
                temp = (int) Math.round(currentWeather.getTemperature());
                // The text is built before the shift below, so it keeps the signed value.
                temperature = (temp + "°F (" + WeatherUtils.translateSummary(currentWeather.getSummary(), this) + ")");
                if (-130 <= temp && temp <= -1) {
                    // -5°F becomes 145; the range -130..-1 maps to 141..270.
                    temp = 140 - temp;
                }

            } else {
                temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currentWeather.getTemperature()));
                temperature = (temp + "°C (" + WeatherUtils.translateSummary(currentWeather.getSummary(), this) + ")");
                if (-60 <= temp && temp <= -1) {
                    // -5°C becomes 65; the range -60..-1 maps to 61..120.
                    temp = 60 - temp;
                }
            }

            RemoteViews mRemoteViews = new RemoteViews(this.getPackageName(), R.layout.custom_layout_notification);

            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent mContentIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;
            // From API 26 a notification must belong to a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = addressName;
                String CHANNEL_ID = "com.ombre.forecast_Notification_weather_8.6.8";
                Log.d("ChannelID", CHANNEL_ID);

                try {
                    List<NotificationChannel> notificationChannels = mNotificationManager.getNotificationChannels();
                    for (NotificationChannel notificationChannel : notificationChannels) {
                        // Every channel except CHANNEL_ID is deleted, so this channel is the only
                        // one left.
                        if (!CHANNEL_ID.equals(notificationChannel.getId())) {
                            mNotificationManager.deleteNotificationChannel(notificationChannel.getId());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // IMPORTANCE_LOW posts without sound. The channel's display name is the current
                // address.
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
                builder = new Notification.Builder(this, CHANNEL_ID);
                mNotificationManager.createNotificationChannel(mChannel);
            } else {
                builder = new Notification.Builder(this);
            }

            if (isFahrenheit) {
                // The icon is chosen by the shifted value, so negative temperatures get their own
                // icons.
                builder.setSmallIcon(NotificationChecker.getFahrenheitIcon(temp));
            } else {
                builder.setSmallIcon(NotificationChecker.getCelsiusIcon(temp));
            }
            // 24-hour time by default; 12-hour with AM/PM when the preference is set.
            String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            if (is12HourFormat()) {
                time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
            }
            mRemoteViews.setTextViewText(R.id.tv_temperature_second, temperature);
            mRemoteViews.setTextViewText(R.id.tv_address_second, addressName);
            // Both image views show the same condition icon.
            mRemoteViews.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getWeatherIcon(currentWeather.getIcon()));
            mRemoteViews.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getWeatherIcon(currentWeather.getIcon()));
            mRemoteViews.setTextViewText(R.id.tv_time_system, time);

            // FLAG_NO_CLEAR is added below to the flags set by the builder.
            builder.setAutoCancel(true);
            builder.setContentIntent(mContentIntent);
            builder.setContent(mRemoteViews);
            builder.setOngoing(true);
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Posted under the same id the cancel calls use, so each run replaces the previous
            // notification.
            mNotificationManager.notify(1122, notification);
        }
    }

    public boolean is12HourFormat() {
        // Stored as a string; only "true" (ignoring case) selects the 12-hour format.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String tag) {
        // Only the notification request type is handled.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (weatherTask != null) {
                // cancel(true) also interrupts the task if it is already running.
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, result);
            weatherTask.execute("");
        }
    }

    @Override
    public void onFailure(RequestType requestType, int code, String message) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * An inner class, so it writes the service's weatherEntity field directly.
     */
    private class CachedWeatherTask extends AsyncTask<String, Integer, WeatherEntity> {

        private String latLng;
        private Context context;
        double latitude, longitude;

        public CachedWeatherTask(Context context, String latitudeLongitude, double latitude, double longitude) {
            this.context = context;
            this.latLng = latitudeLongitude;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        protected WeatherEntity loadCachedWeather(String... params) {
            // Sets the shared field, which becomes null when nothing is cached for this key, so
            // that showNotification sees this result.
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, latLng);
            return weatherEntity;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadCachedWeather(params);
        }

        protected void onCachedWeatherLoaded(WeatherEntity weatherEntity) {
            Log.d("NotificationService", "onPostExecute ");
            if (weatherEntity != null) {
                Log.d("NotificationService", "onPostExecute2");

                try {
                    // Cached data is shown first, whether or not it is fresh.
                    showNotification();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Cached data younger than 15 minutes is used as is
                if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) < 900000L) {
                    DebugLog.loge("\n" + UtilsLib.getDateTime(System.currentTimeMillis(), "dd-MM-yyyy HH:mm" +
                            ":ss") + " Use data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            // Reached when nothing is cached or the cache is 15 minutes old or more; the response
            // arrives at onSuccess.
            new WeatherFetcher(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).fetchWeather(latitude, longitude, 0);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            onCachedWeatherLoaded(weatherEntity);
        }
    }

    private class WeatherFetchTask extends AsyncTask<String, Integer, Boolean> {

        private String response;
        private WeatherEntity entity = null;
        private Context context;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        /**
         * A parsed entity replaces the service's weatherEntity before the notification is shown.
         */
        protected Boolean fetchWeatherInBackground(String... params) {
            entity = GsonHelper.fromJson(response, WeatherEntity.class);
            // When parsing fails, showNotification below still uses the previous weatherEntity.
            if (entity != null) weatherEntity = entity;
            Log.d("NotificationService", "doInBackground " + entity);
            try {
                showNotification();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (entity != null) {
                // This timestamp is what CachedWeatherTask compares against its 15-minute window.
                entity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    entity.setAddressFormatted(address.getFormatted_address());

                    try {
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        // Saved under the key CachedWeatherTask reads, so the next run can find it
                        // in the cache.
                        String latLng = lat + "," + lng;
                        ApplicationModules.getInstance().saveWeatherData(context, latLng,
                                entity);
                    } catch (Exception loi) {
                        loi.printStackTrace();
                    }
                }
            }

            // The result is true whether or not parsing succeeded, and onFetchDone ignores it.
            return true;

        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchWeatherInBackground(params);
        }

        protected void onFetchDone(Boolean success) {

        }

        @Override
        protected void onPostExecute(Boolean success) {
            onFetchDone(success);
        }

    }
}
