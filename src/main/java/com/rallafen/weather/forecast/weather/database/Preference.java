/*
 * The list of places the user saved, kept as Gson JSON in the app preferences. It does not hold
 * the current-location entry; ApplicationModules.getAddressList puts that in front.
 */
package com.rallafen.weather.forecast.weather.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.rallafen.weather.forecast.weather.models.location.Address;

import java.util.ArrayList;
import java.util.Iterator;

public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * Returns null when nothing was ever saved.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Address> getAddressList(Context context) {
        return (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
    }

    /**
     * Appends a place unless one with the same formatted address is already saved.
     */
    public static void addAddress(Context context, Address address) {
        ArrayList<Address> list = getAddressList(context);
        if (list == null) {
            list = new ArrayList<>();
        }
        for (Address saved : list) {
            if (saved.getFormatted_address() != null && saved.getFormatted_address().equals(address.getFormatted_address())) {
                return;
            }
        }
        list.add(address);
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    public static void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> list = getAddressList(context);
        if (list == null) {
            return;
        }
        for (Iterator<Address> it = list.iterator(); it.hasNext(); ) {
            if (formattedAddress != null && formattedAddress.equals(it.next().getFormatted_address())) {
                it.remove();
            }
        }
        PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
    }

    public static void removeAddressAt(Context context, int index) {
        ArrayList<Address> list = getAddressList(context);
        if (list != null && index >= 0 && index < list.size()) {
            list.remove(index);
            PreferenceHelper.saveObjectSPR(list, KEY_ADDRESS_LIST, context);
        }
    }
}
