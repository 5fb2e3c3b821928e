/*
 * Builds request URLs. buildIpFindUrl targets the IP lookup host directly; each other method
 * writes an inner query of version, a numeric type, app_id and the target service URL, runs it
 * through WeatherUtils.encodeParam, and sends the result as the single param value to the proxy.
 * The type numbers are 1 for the key fetch, 4 for both geocoding forms, 2 for a forecast and 5 for
 * a historical forecast. Both the proxy and the IP lookup host can be replaced through system
 * properties, which are read on every call.
 */
package com.rallafen.weather.forecast.weather.network;

import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class UrlBuilder {

    /** The weather proxy; the system property points it at another host, e.g. a local stand-in. */
    private static String proxyUrl() {
        return System.getProperty("weather.proxy.url", "http://api.weatherproxy.example/api.php");
    }

    public static String buildIpFindUrl(String apiKeyFindLocation) {
        // The property replaces only the host part; the key is appended as given, so an empty key
        // yields an auth parameter with no value.
        return System.getProperty("weather.ipfind.url", "https://ipfind.co") + "/me?auth=" + apiKeyFindLocation;
    }

    public static String buildApiKeyUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=1");
        builder.append("&app_id=");
        builder.append("YOUR_APP_ID");
        builder.append("&request=");
        // The lookup target here is fixed text; the key stored by PreferenceHelper plays no part
        // in this URL.
        builder.append("https://ipfind.co/me?auth=").append("TOH_KEY");
        // The whole inner query, including the target URL with its own ? and & characters, goes to
        // encodeParam as one string.
        String strRequest = WeatherUtils.encodeParam(builder.toString());
        DebugLog.loge("URL: " + builder.toString());

        // trim removes any leading or trailing whitespace from the finished URL.
        return (proxyUrl() + "?param=" + strRequest).trim();
    }

    public static String buildGeocodeUrl(double lat, double lng) {
        DecimalFormat numberFormat = new DecimalFormat("#.####");
        String strLat = numberFormat.format(lat).replaceAll("\\,", ".");
        String strLng = numberFormat.format(lng).replaceAll("\\,", ".");

        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=4");
        builder.append("&app_id=");
        builder.append("YOUR_APP_ID");
        builder.append("&request=");
        builder.append("https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates go through StringBuilder.append(double), which uses Double.toString and
        // never a locale comma; e.g. 21.0285 and 105.8542 give latlng=21.0285,105.8542.
        builder.append("latlng=").append(lat).append(",").append(lng);
        builder.append("&key=").append("TOH_KEY");
        String strRequest = WeatherUtils.encodeParam(builder.toString());
        DebugLog.loge("URL: " + builder.toString());

        return (proxyUrl() + "?param=" + strRequest).trim();
    }

    public static String buildAddressUrl(String address) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=4");
        builder.append("&app_id=");
        builder.append("YOUR_APP_ID");
        builder.append("&request=");
        builder.append("https://maps.googleapis.com/maps/api/geocode/json?");
        // The address is passed through WeatherUtils.urlEncode on its own before the whole inner
        // query is encoded again by encodeParam.
        builder.append("address=").append(WeatherUtils.urlEncode(address));
        builder.append("&key=").append("TOH_KEY");
        String strRequest = WeatherUtils.encodeParam(builder.toString());
        DebugLog.loge("URL: " + builder.toString());

        return (proxyUrl() + "?param=" + strRequest).trim();
    }

    public static String buildForecastUrl(double lat, double lng) {
        DecimalFormat numberFormat = new DecimalFormat("#.00");
        String strLat = numberFormat.format(lat).replaceAll("\\,", ".");
        String strLng = numberFormat.format(lng).replaceAll("\\,", ".");

        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=2");
        builder.append("&app_id=");
        builder.append("YOUR_APP_ID");
        builder.append("&request=");
        builder.append("https://api.forecast.io/forecast/").append("TOH_KEY").append("/");
        // The forecast target ends with the key segment, a slash, then lat,lng in Double.toString
        // form, e.g. 21.5,105.8.
        builder.append(lat).append(",").append(lng);
        String strRequest = WeatherUtils.encodeParam(builder.toString());

        DebugLog.loge("URL: " + builder.toString());

        return (proxyUrl() + "?param=" + strRequest).trim();
    }

    public static String buildHistoryUrl(double lat, double lng, long time) {
        StringBuilder builder = new StringBuilder();
        builder.append("version=1&");
        builder.append("type=5");
        builder.append("&app_id=");
        builder.append("YOUR_APP_ID");
        builder.append("&request=");
        builder.append("https://api.forecast.io/forecast/").append("TOH_KEY").append("/");
        // The history target adds a third comma-separated field, the time as a decimal long, e.g.
        // 21.5,105.8,12345.
        builder.append(lat).append(",").append(lng).append(",").append(time);
        String strRequest = WeatherUtils.encodeParam(builder.toString());

        DebugLog.loge("URL: " + builder.toString());

        return (proxyUrl() + "?param=" + strRequest).trim();
    }
}
