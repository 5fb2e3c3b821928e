/*
 * Reverse-geocodes the Location passed in the intent with Android's Geocoder and answers through
 * the intent's ResultReceiver with one address string under RESULT_DATA_KEY. On success it joins
 * the address lines into a full form and a short form, sends the one the full-address setting
 * selects with code 0, and stores both in PlaceCache. The cache key is the coordinates rounded to
 * four decimals. When geocoding returns nothing or throws, sendSavedAddress answers from that
 * cache, or sends code 1 when the place is not cached.
 */
package com.rallafen.weather.forecast.weather.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.rallafen.weather.forecast.weather.helpers.PlaceCache;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Set from each intent before any sendResult call, which depends on it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        try {
            Location location = intent.getParcelableExtra("com.ombre.forecast.LOCATION_DATA_EXTRA");

            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                resultReceiver = intent.getParcelableExtra("com.ombre.forecast.RECEIVER");
                List<android.location.Address> addresses = null;

                try {
                    // At most one result is asked for. An IOException from the geocoding backend,
                    // or an IllegalArgumentException for out-of-range coordinates, leaves
                    // addresses null, so the cached place is used.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException ioException) {
                } catch (IllegalArgumentException illegalArgumentException) {
                }

                // "#.####" keeps up to four decimals and drops trailing zeros, for example
                // 21.028511 becomes "21.0285" and 105.8 becomes "105.8". The same pattern is used
                // for loading and by LocationService, so the keys match.
                DecimalFormat df = new DecimalFormat("#.####");

                if (addresses == null || addresses.size() == 0) {
                    sendSavedAddress(location);
                } else {
                    android.location.Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> list2Line = new ArrayList<String>();
                    // getMaxAddressLineIndex is -1 when there are no lines, leaving the list
                    // empty. An exception stops collection but keeps the lines already gathered.
                    try {
                        // Lines 0 through the max index are collected.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception ex) {
                    }

                    // The short form is the last two fragments, or the only one.
                    if (addressFragments.size() >= 2) {
                        list2Line.add(addressFragments.get(addressFragments.size() - 2));
                        list2Line.add(addressFragments.get(addressFragments.size() - 1));
                    } else {
                        list2Line.addAll(addressFragments);
                    }
                    // For example, lines [A, B, C] give the full form "A, B, C" and the short form
                    // "B, C"; an empty list gives "" for both.
                    String fullAddress = TextUtils.join(", ", addressFragments);
                    String shortAddress = TextUtils.join(", ", list2Line);

                    if (!WeatherUtils.isFullAddressEnabled(this)) {
                        sendResult(0, shortAddress);
                    } else {
                        sendResult(0, fullAddress);
                    }
                    GeoPlace place = new GeoPlace();
                    place.latitude = df.format(location.getLatitude());
                    place.longitude = df.format(location.getLongitude());
                    place.full_address_name = fullAddress;
                    place.short_address_name = shortAddress;
                    PlaceCache.savePlace(this, place);
                }
            } catch (Exception e) {
                sendSavedAddress(location);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Code 0 with the cached name when a place is saved for these rounded coordinates, otherwise
     * code 1 with a fixed message.
     */
    private void sendSavedAddress(Location location) {
        DecimalFormat df = new DecimalFormat("#.####");
        GeoPlace place = PlaceCache.loadPlace(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
        if (place != null) {
            if (!WeatherUtils.isFullAddressEnabled(this)) {
                sendResult(0, place.short_address_name);
            } else {
                sendResult(0, place.full_address_name);
            }
        } else {
            sendResult(1, "No address found");
        }
    }

    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.ombre.forecast.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }

}
