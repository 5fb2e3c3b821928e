/*
 * Keeps widget state in two places. Each widget's chosen address is stored as a JSON object in a
 * preference, mapping the widget id to its address_id and address_position. Static in-memory
 * collections record which widgets are refreshing and which location keys are busy.
 * WidgetDataManager writes the JSON and the provider reads it back, getting "" or -1 when a widget
 * has no entry. The static collections last only as long as the process, and resetWidgetState
 * clears both kinds of state.
 */
package com.rallafen.weather.forecast.weather.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.receiver.ClockReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateManager {
    /** Memory cache of images*/
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Maps a widget id to the location key being refreshed for it; an empty string means no
     * refresh is in progress.
     */
    private static Map<Integer, String> refreshingAddresses = new HashMap<>();

    /**
     * Location keys shared with the provider: bindWidgetViews does not queue a refresh for a key
     * listed here, and the refresh action removes its key first.
     */
    public static List<String> busyAddressIds = new ArrayList<>();

    public static boolean isWidgetRefreshing(int appWidgetId) {
        if (!refreshingAddresses.containsKey(appWidgetId) || refreshingAddresses.get(appWidgetId).isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Empties the first widget entry found with this key and stops there. The entry stays in the
     * map, and isWidgetRefreshing treats an empty entry the same as a missing one.
     */
    public static void clearRefreshingAddress(String addressId) {
        for (Map.Entry<Integer, String> entry : refreshingAddresses.entrySet()) {
            Integer appWidgetId = entry.getKey();
            String value = entry.getValue();

            if (value.equals(addressId)) {
                refreshingAddresses.put(appWidgetId, "");
                break;
            }
        }
    }

    public static void setRefreshingAddress(int appWidgetId, String addressId) {
        refreshingAddresses.put(appWidgetId, addressId);
    }

    public static void resetWidgetState(Context context) {
        try {
            PreferenceHelper.saveWidgetIDUpdateDate(context, "");
            bitmapCache.clear();
            refreshingAddresses.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the whole JSON, replaces only this widget's node and writes it back, so other widgets'
     * entries survive. An empty preference starts as {}, and any exception means nothing is
     * written.
     */
    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int position) {
        try {
            String widgetIDUpdateDate = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (widgetIDUpdateDate.isEmpty()) {
                widgetIDUpdateDate = "{}";
            }

            JSONObject root = new JSONObject(widgetIDUpdateDate);
            JSONObject newNode = new JSONObject();
            newNode.put("address_id", addressId);
            newNode.put("address_position", position);

            root.put(String.valueOf(appWidgetId), newNode);
            PreferenceHelper.saveWidgetIDUpdateDate(context, root.toString());
        } catch (Exception e) {
        }
    }

    public static String getWidgetAddressId(Context context, int appWidgetId) {
        try {
            String widgetIDUpdateDate = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (widgetIDUpdateDate.isEmpty()) {
                widgetIDUpdateDate = "{}";
            }

            JSONObject root = new JSONObject(widgetIDUpdateDate);

            // A widget with no node throws here; the catch logs it and the method returns "".
            JSONObject current = root.getJSONObject(String.valueOf(appWidgetId));
            String addressId = current.getString("address_id");

            return addressId;
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return "";
    }

    public static int getWidgetAddressPosition(Context context, int appWidgetId) {
        try {
            String widgetIDUpdateDate = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (widgetIDUpdateDate.isEmpty()) {
                widgetIDUpdateDate = "{}";
            }

            JSONObject root = new JSONObject(widgetIDUpdateDate);

            // getJSONObject throws for a widget with no node, so an unset widget reads as -1.
            // selectAddress clamps that to 0, and showNextAddress advances it to 0.
            JSONObject current = root.getJSONObject(String.valueOf(appWidgetId));
            int position = current.getInt("address_position");

            return position;
        } catch (Exception e) {
        }

        return -1;
    }

    // the registered receiver, the one that unregisterClockReceiver removes
    private static ClockReceiver clockReceiver;

    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            // TIME_TICK arrives once a minute and only to receivers registered in code, as done
            // here.
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            // Each call replaces the held receiver, so unregisterClockReceiver removes only the
            // most recently registered one.
            clockReceiver = new ClockReceiver();

            context.registerReceiver(clockReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
