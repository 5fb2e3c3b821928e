/*
 * Shared weather helpers: unit conversions from the forecast's US units, icons per condition,
 * texts (summary, wind, dates in a place's time zone), unit and format settings, the cache key of
 * a place, the proxy's parameter encoding, widget redraws, the daily weather-news alarm, the
 * overlay permission, and a few device checks.
 */
package com.rallafen.weather.forecast.weather.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.news.ScreenStateReceiver;
import com.rallafen.weather.forecast.weather.radar.WeatherUnits;
import com.rallafen.weather.forecast.weather.service.LockScreen;
import com.rallafen.weather.forecast.weather.widgets.KWidgetProvider;
import com.rallafen.weather.forecast.weather.widgets.NewWidgetProviderTrans;
import com.rallafen.weather.forecast.weather.widgets.WidgetProvider;
import com.rallafen.weather.forecast.weather.widgets.WidgetProviderTrans;
import com.utility.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WeatherUtils {
    private static final String[] DIRECTIONS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private static final Class<?>[] WIDGET_PROVIDERS = {WidgetProvider.class, WidgetProviderTrans.class,
            NewWidgetProviderTrans.class, KWidgetProvider.class};
    private static final int WEATHER_NEWS_HOUR = 7;
    private static MaterialDialog loadingDialog;

    // ---- conversions from the forecast's units (degrees F, mph, inches, hPa)

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double mphToMps(double mph) {
        return mph * 0.44704;
    }

    public static double inchToMm(double inch) {
        return inch * 25.4;
    }

    public static long hpaToMmHg(double hpa) {
        return Math.round(hpa * 0.750062);
    }

    public static double hpaToAtm(double hpa) {
        return Math.round(hpa / 1013.25 * 100) / 100.0;
    }

    public static long hpaToMbar(double hpa) {
        return Math.round(hpa);
    }

    // ---- icons and texts

    /**
     * Icon for a forecast icon name; null or an unknown name gives the neutral icon.
     */
    public static int getWeatherIcon(String icon) {
        if (icon == null) {
            return R.drawable.wx_unknown;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.wx_clear_day;
            case "clear-night":
                return R.drawable.wx_clear_night;
            case "rain":
                return R.drawable.wx_rain;
            case "snow":
                return R.drawable.wx_snow;
            case "sleet":
                return R.drawable.wx_sleet;
            case "wind":
                return R.drawable.wx_wind;
            case "fog":
                return R.drawable.wx_fog;
            case "cloudy":
                return R.drawable.wx_cloudy;
            case "partly-cloudy-day":
                return R.drawable.wx_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.wx_partly_cloudy_night;
            default:
                return R.drawable.wx_unknown;
        }
    }

    /**
     * The server's summary text is shown as sent; null gives an empty text.
     */
    public static String translateSummary(String summary, Context context) {
        return summary == null ? "" : summary;
    }

    /**
     * Compass point (16) the wind comes from, e.g. 200 degrees gives "SSW".
     */
    public static String getWindDirection(double bearing, Context context) {
        return DIRECTIONS[(int) Math.round((bearing % 360 + 360) % 360 / 22.5) % 16];
    }

    /**
     * Compass point (8), e.g. 200 degrees gives "S".
     */
    public static String getWindDirectionShort(double bearing, Context context) {
        return DIRECTIONS[((int) Math.round((bearing % 360 + 360) % 360 / 45) % 8) * 2];
    }

    /**
     * Wind speed in the unit chosen under key_wind_speed_unit: 0 km/h, 1 mph, other m/s.
     */
    public static String formatWindSpeed(Context context, double mph) {
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (unit == 0) {
            return Math.round(mphToKmh(mph)) + " " + context.getString(R.string.distance_km);
        } else if (unit == 1) {
            return Math.round(mph) + " " + context.getString(R.string.MPH);
        }
        return Math.round(mphToMps(mph)) + " " + context.getString(R.string.distance_mpers);
    }

    public static String formatTemperature(long temperature) {
        return String.valueOf(temperature);
    }

    public static boolean isNoPrecipType(Context context, String precipType) {
        return precipType == null || precipType.trim().isEmpty();
    }

    /**
     * "rain" gives "Rain".
     */
    public static String getPrecipTypeName(Context context, String precipType) {
        if (isNoPrecipType(context, precipType)) {
            return "";
        }
        return precipType.substring(0, 1).toUpperCase(Locale.getDefault()) + precipType.substring(1);
    }

    /**
     * Display name of a WindSpeed, Pressure or Precipitation unit.
     */
    public static String getUnitName(Context context, Enum<?> unit) {
        switch (unit.name()) {
            case "Mph":
                return "mph";
            case "Kmh":
                return "km/h";
            case "Ms":
                return "m/s";
            case "Knot":
                return "kn";
            case "Fts":
                return "ft/s";
            default:
                return unit.name();
        }
    }

    // ---- dates in a place's time zone (IANA id)

    public static String formatTime(long timeMillis, String timeZoneId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (timeZoneId != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        return format.format(new Date(timeMillis));
    }

    /**
     * Weekday name of a day given in epoch seconds.
     */
    public static String formatDay(long timeSeconds, String timeZoneId, Context context) {
        return formatTime(timeSeconds * 1000L, timeZoneId, "EEEE");
    }

    /**
     * Date of a day given in epoch seconds, e.g. "Tue, Mar 4".
     */
    public static String getDateText(long timeSeconds, String timeZoneId, Context context) {
        return formatTime(timeSeconds * 1000L, timeZoneId, "EEE, MMM d");
    }

    // ---- settings

    public static boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Whether place names keep the full geocoded address rather than "region, country".
     */
    public static boolean isFullAddressEnabled(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FULL_ADDRESS", context));
    }

    /**
     * Gives the home radar a layer when none has been picked yet: the first of the radar list.
     */
    public static void initRadarSettings(Context context) {
        if (PreferenceHelper.getRadarType(context).isEmpty()) {
            PreferenceHelper.setRadarType(context, WeatherUnits.Parameter.WIND.toString());
        }
    }

    // ---- places

    /**
     * Cache key of a place: "lat,lng" with Java's double text, e.g. "21.0285,105.8542".
     */
    public static String buildLocationKey(double lat, double lng) {
        return lat + "," + lng;
    }

    /**
     * The listed address whose cache key is the given one, or null.
     */
    public static Address loadAddress(Context context, String locationKey) {
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (address.getGeometry() != null && address.getGeometry().getLocation() != null
                    && buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()).equals(locationKey)) {
                return address;
            }
        }
        return null;
    }

    /**
     * Entries of assets/local_cities.txt for a country, joined by "[dev]" as PlaceCache reads them.
     * Each line is "id;country;city;latitude;longitude".
     */
    public static String getLocalCitiesData(Context context, String country) {
        StringBuilder data = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("local_cities.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(";");
                if (fields.length >= 5 && fields[1].equalsIgnoreCase(country)) {
                    data.append(data.length() > 0 ? "[dev]" : "").append(line);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return data.toString();
    }

    /**
     * Lower case without accents, e.g. "Hà Nội" gives "ha noi".
     */
    public static String toSearchName(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replace('đ', 'd').replace('Đ', 'D').toLowerCase(Locale.ROOT);
    }

    // ---- proxy protocol

    /**
     * URL-safe Base64 of the UTF-8 bytes, no padding, no line breaks.
     */
    public static String encodeParam(String query) {
        return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The proxy answers plain text, so the body is the payload.
     */
    public static String processResponse(String body) {
        return body;
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    // ---- app and device

    /**
     * Redraws every home-screen widget: each provider gets ACTION_APPWIDGET_UPDATE with its ids.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (Class<?> provider : WIDGET_PROVIDERS) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids != null && ids.length > 0) {
                context.sendBroadcast(new Intent(context, provider)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
            }
        }
    }

    /**
     * Daily alarm at 7:00 that sends ScreenStateReceiver the weather-news broadcast (request code
     * 1, the one WeatherNewsPreferences cancels).
     */
    public static void scheduleWeatherNews(Context context) {
        Intent intent = new Intent(context, ScreenStateReceiver.class).putExtra("seAlarmClock", "WEATHER_NEWS");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, WEATHER_NEWS_HOUR);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasNetworkLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the overlay permission screen for the lock screen (request code 1102).
     */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), 1102);
        }
    }

    public static void startOverlayService(Context context) {
        context.startService(new Intent(context, LockScreen.class));
    }

    /**
     * Hides the soft keyboard when the screen goes out of view (false), shows it otherwise.
     */
    public static void setKeyboardVisible(Activity activity, boolean visible) {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getWindow().getDecorView();
        if (visible) {
            input.showSoftInput(focus, 0);
        } else {
            input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** The plain colour replaces the picture that the image view shows. */
    public static void setBackgroundColor(Context context, int colorRes, ImageView view) {
        view.setImageResource(colorRes);
    }

    /**
     * Sets a view's width to a percentage of the screen width; height is a layout size (-1 fills).
     */
    public static void resizeDialogView(Context context, View view, int widthPercent, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(0, 0);
        }
        params.width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static MaterialDialog createLoadingDialog(Context context) {
        return new MaterialDialog.Builder(context)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    public static void showLoadingDialog(Context context, String message) {
        dismissLoadingDialog();
        loadingDialog = createLoadingDialog(context);
        loadingDialog.setContent(message);
        loadingDialog.show();
    }

    public static void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }
}
