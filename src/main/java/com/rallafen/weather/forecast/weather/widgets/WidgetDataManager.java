/*
 * Picks and steps through the saved address each widget shows. Each method reads the address list
 * from ApplicationModules, chooses an index, and saves that index through
 * WidgetStateManager.saveWidgetAddress together with a location key built from the address's
 * latitude and longitude, or an empty key when the address has no geometry. selectAddress clamps a
 * saved index into range, while showNextAddress and showPreviousAddress wrap around at the ends of
 * the list. The provider reads the saved index back when it draws.
 */
package com.rallafen.weather.forecast.weather.widgets;

import android.content.Context;

import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetDataManager {

    /**
     * Returns the stored weather for a location key. The provider calls it from its background
     * task, and a null result makes it show placeholders and queue a refresh.
     */
    public WeatherEntity getWeatherEntity(Context context, String addressId) {
        return ApplicationModules.getInstance().getWeatherData(context, addressId);
    }

    /**
     * Clamps position into the list and saves it again, so an out-of-range index corrects itself:
     * with three addresses, -1 (no saved state) becomes 0 and 5 becomes 2. With an empty list it
     * saves an empty key at index 0 and returns null, which the provider turns into the empty
     * layout.
     */
    public Address selectAddress(Context context, int position, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList.size() > 0) {
            if (position < 0) {
                position = 0;
            }

            if (position >= addressList.size()) {
                position = addressList.size() - 1;
            }

            Address currAddress = addressList.get(position);
            WidgetStateManager.saveWidgetAddress(context, appWidgetId, currAddress.getGeometry() == null ? "" :
                    WeatherUtils.buildLocationKey(currAddress.getGeometry().getLocation().getLat(),
                            currAddress.getGeometry().getLocation().getLng()), position);
            return currAddress;
        } else {
            WidgetStateManager.saveWidgetAddress(context, appWidgetId, "", 0);
            return null;
        }
    }

    public void showNextAddress(Context context, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);

        // Lấy vị trí "address" hiện tại xuất hiện trên wiget
        int position = WidgetStateManager.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);

        Address currAddress;

        // With an empty list nothing is saved, and the stored index stays as it was.
        if (addressList.size() > 0) {
            // Wraps to the first address at or past the last index, so with three addresses 2 goes
            // to 0. A missing state (-1) also reaches 0, but through the increment below.
            if (position >= addressList.size() - 1) {
                currAddress = addressList.get(0);
                WidgetStateManager.saveWidgetAddress(context, appWidgetId, currAddress.getGeometry() == null ? "" :
                        WeatherUtils.buildLocationKey(currAddress.getGeometry().getLocation().getLat(),
                                currAddress.getGeometry().getLocation().getLng()), 0);
            } else {
                position++;
                currAddress = addressList.get(position);
                WidgetStateManager.saveWidgetAddress(context, appWidgetId, currAddress.getGeometry() == null ? "" :
                        WeatherUtils.buildLocationKey(currAddress.getGeometry().getLocation().getLat(),
                                currAddress.getGeometry().getLocation().getLng()), position);
            }
        }

        WeatherUtils.updateWidgets(context);

        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStateManager.getWidgetAddressPosition(context, appWidgetId));
    }

    public void showPreviousAddress(Context context, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);

        // Lấy vị trí "address" hiện tại xuất hiện trên wiget
        int position = WidgetStateManager.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);

        Address currAddress;

        if (addressList.size() > 0) {
            // Steps back only from an index in 1..size-1. Index 0, a missing state (-1) and an
            // index past a shrunken list all jump to the last address, so with three addresses
            // both 0 and -1 go to 2.
            if (position > 0 && position <= addressList.size() - 1) {
                position--;
                currAddress = addressList.get(position);
                WidgetStateManager.saveWidgetAddress(context, appWidgetId, currAddress.getGeometry() == null ? "" :
                        WeatherUtils.buildLocationKey(currAddress.getGeometry().getLocation().getLat(),
                                currAddress.getGeometry().getLocation().getLng()), position);
            } else {
                currAddress = addressList.get(addressList.size() - 1);
                WidgetStateManager.saveWidgetAddress(context, appWidgetId, currAddress.getGeometry() == null ? "" :
                        WeatherUtils.buildLocationKey(currAddress.getGeometry().getLocation().getLat(),
                                currAddress.getGeometry().getLocation().getLng()), addressList.size() - 1);
            }
        }

        WeatherUtils.updateWidgets(context);

        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetStateManager.getWidgetAddressPosition(context, appWidgetId));
    }
}
