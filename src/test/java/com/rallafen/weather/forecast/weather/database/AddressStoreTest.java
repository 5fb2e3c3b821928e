/*
 * Checks the saved-places list in Preference and the list ApplicationModules builds from it for
 * the pager, with each test starting on a fresh Robolectric application. Lists are compared in
 * order by getFormatted_address.
 */
package com.rallafen.weather.forecast.weather.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rallafen.weather.forecast.weather.Phone;
import com.rallafen.weather.forecast.weather.models.location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddressStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<String> names(List<Address> list) {
        List<String> names = new ArrayList<>();
        for (Address address : list) {
            names.add(address.getFormatted_address());
        }
        return names;
    }

    @Test
    public void savedPlacesAreAddedOnceAndRemovedByTextOrByIndex() {
        // With nothing saved the store returns null, not an empty list.
        assertNull(Preference.getAddressList(context));
        Preference.addAddress(context, Phone.place("Paris", 48.8566, 2.3522));
        Preference.addAddress(context, Phone.place("Hanoi", 21.0285, 105.8542));
        // The repeated Paris is not added again, and the first-added order stays.
        Preference.addAddress(context, Phone.place("Paris", 48.8566, 2.3522));
        Preference.addAddress(context, Phone.place("Tokyo", 35.6762, 139.6503));
        assertEquals(Arrays.asList("Paris", "Hanoi", "Tokyo"), names(Preference.getAddressList(context)));

        // Removal by name drops the matching entry.
        Preference.removeAddressInDB(context, "Hanoi");
        assertEquals(Arrays.asList("Paris", "Tokyo"), names(Preference.getAddressList(context)));

        Preference.removeAddressAt(context, 1);
        // An index past the end leaves the list as it is.
        Preference.removeAddressAt(context, 5);
        assertEquals(Arrays.asList("Paris"), names(Preference.getAddressList(context)));
        // Coordinates survive the save and reload exactly.
        assertEquals(2.3522, Preference.getAddressList(context).get(0).getGeometry().getLocation().getLng(), 0);
    }

    @Test
    public void currentLocationComesFirstWhileItsPageIsOn() {
        Preference.addAddress(context, Phone.place("Paris", 48.8566, 2.3522));

        // No location detected yet: a current entry without coordinates asks for one.
        List<Address> list = ApplicationModules.getAddressList(context);
        // Current location is on by default. With no location found yet, the list holds a current
        // entry followed by Paris.
        assertEquals(2, list.size());
        assertTrue(list.get(0).isCurrentAddress);
        assertNull(list.get(0).getGeometry());

        // A place saved under KEY_OBJECT_ADDRESS becomes the current entry, ahead of the saved
        // places.
        PreferenceHelper.saveObjectSPR(Phone.place("Lyon,France", 45.764, 4.8357), "KEY_OBJECT_ADDRESS", context);
        list = ApplicationModules.getAddressList(context);
        assertEquals(Arrays.asList("Lyon,France", "Paris"), names(list));
        assertTrue(list.get(0).isCurrentAddress);

        // With the current-location switch off, only the saved places remain.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        assertEquals(Arrays.asList("Paris"), names(ApplicationModules.getAddressList(context)));
    }
}
