/*
 * Robolectric tests drive the weather app from its launcher through the main pager, the
 * saved-places list and place search, plus its background location job, against a local HTTP
 * server that the class starts once. Each screen test launches the app with startMain, then pumps
 * it with Phone.runUntil: that call idles the main looper, runs any started services and job work
 * on threads, and polls a condition until a timeout. Robolectric only records the activities the
 * app starts, so the tests build them with Phone.start and hand their results back with
 * returnResult, in start order. Device fixes go in through the LocationManager shadow. The
 * geocoder's reply comes from the static DeviceGeocoder.answer, which only addressFallbacks sets.
 */
package com.rallafen.weather.forecast.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.fragments.NavigationDrawerFragment;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.service.LocationService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Current location (GPS and IP), saved places and place search, from the launcher on, with the
 * stand-in server; and the address fallbacks of the location job.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    /** The device's geocoder: answers with the addresses a test gives it (none by default). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<android.location.Address> answer = new ArrayList<>();

        /**
         * Ignores the coordinates and max, so one test can return the same reply for every fix.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int max) {
            return answer;
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        // Phone.startServer clears work left from an earlier application and picks a free port. It
        // then sets the weather.proxy.url and weather.ipfind.url system properties, so every test
        // in the class talks to that port.
        Phone.startServer();
    }

    @Test
    public void deviceLocationBecomesCityCountryPage() throws Exception {
        // Granted before launch, so the app can read fixes without asking.
        grantLocation();
        MainActivity main = startMain();
        TextView title = main.findViewById(R.id.tvTitle);
        // no fix yet: the IP lookup fills the current-location page first
        assertTrue(Phone.runUntil(() -> title.getText().toString().equals("London,United Kingdom"), 20000));
        // simulateLocation both sets the last known location and calls any registered listeners;
        // runUntil then keeps running the job that turns the fix into an address.
        setDeviceLocation(52.52, 13.40);
        assertTrue(Phone.runUntil(() -> title.getText().toString().equals("Berlin, Germany"), 20000));
        // The current-location page sits at pager index 1.
        assertEquals(1, main.getPager().getCurrentItem());
        assertEquals("Berlin, Germany", ApplicationModules.getCurrentAddress(main).getFormatted_address());
        // Waits for the job threads to end; otherwise the next test's new application makes Phone
        // interrupt them mid-work.
        assertTrue(Phone.runUntil(() -> !Phone.jobsRunning(), 5000));
    }

    @Test
    public void deniedPermissionGivesIpCity() throws Exception {
        // Without the permission, this stored address is what the title shows first, before any IP
        // lookup.
        saveCurrentAddress("Paris, France", 48.8566, 2.3522);
        MainActivity main = startMain();
        TextView title = main.findViewById(R.id.tvTitle);
        assertTrue(Phone.runUntil(() -> title.getText().toString().equals("Paris, France"), 20000));
        // No permission was granted, so the activity asked for it; the test answers the request
        // itself with a denial.
        assertEquals(1004, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Phone.runUntil(() -> title.getText().toString().equals("London,United Kingdom"), 20000));
        // 51.5074 is the latitude the IP lookup answers with, compared to within 1e-6.
        assertEquals(51.5074, ApplicationModules.getCurrentAddress(main).getGeometry().getLocation().getLat(), 1e-6);
        // the local cities of the IP lookup's country are stored
        assertTrue(Phone.runUntil(() -> !ApplicationModules.getInstance().getLocalCities(main).isEmpty(), 5000));
        assertEquals("United Kingdom", ApplicationModules.getInstance().getLocalCities(main).get(0).country_name);
    }

    @Test
    public void searchedPlaceJoinsListAndPager() throws Exception {
        MainActivity main = startMain();
        TextView title = main.findViewById(R.id.tvTitle);
        assertTrue(Phone.runUntil(() -> title.getText().toString().equals("London,United Kingdom"), 20000));
        // The app only records this intent; Phone.start builds the list activity from it.
        main.findViewById(R.id.llTitleToolbar).performClick();
        Intent toList = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity list = Phone.start(toList);
        list.findViewById(R.id.ll_add_location).performClick();
        Intent toSearch = shadowOf(list).getNextStartedActivityForResult().intent;
        Activity search = Phone.start(toSearch);
        ((EditText) search.findViewById(R.id.et_search_location)).setText("Paris");
        search.findViewById(R.id.btn_search_location).performClick();
        ListView found = search.findViewById(R.id.lv_search_location);
        assertTrue(Phone.runUntil(() -> found.getChildCount() > 0, 10000));
        // Phone.texts gives each visible non-empty text view's text followed by a newline, so one
        // row reads "Paris, France\n".
        assertEquals("Paris, France\n", Phone.texts(found));
        found.getChildAt(0).performClick();
        returnResult(search, list, toSearch);
        RecyclerView rows = list.findViewById(R.id.rv_my_location);
        // The boolean is not checked; the assertion below fails if the row never appears.
        Phone.runUntil(() -> rows.getChildCount() == 1, 2000);
        assertEquals("Paris, France\n", Phone.texts(rows));
        // tapping the row returns the place, and the pager moves to its new page
        rows.getChildAt(0).performClick();
        returnResult(list, main, toList);
        assertTrue(Phone.runUntil(() -> title.getText().toString().equals("Paris, France"), 10000));
        // The new place's page follows the current-location page at index 1.
        assertEquals(2, main.getPager().getCurrentItem());
        // The assertions expect the page count to grow by one per saved place: 0 places give 2 +
        // 2, 1 gives 3 + 2, 2 give 4 + 2.
        assertEquals(3 + 2, main.getPager().getAdapter().getCount());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void deletedPlacesLeaveListAndPager() throws Exception {
        // Stored before launch, so the pager builds both pages at start.
        Preference.addAddress(Phone.app(), Phone.place("Paris, France", 48.8566, 2.3522));
        Preference.addAddress(Phone.app(), Phone.place("Rome, Italy", 41.9028, 12.4964));
        MainActivity main = startMain();
        TextView title = main.findViewById(R.id.tvTitle);
        assertTrue(Phone.runUntil(() -> title.getText().toString().equals("London,United Kingdom"), 20000));
        assertEquals(4 + 2, main.getPager().getAdapter().getCount());
        main.findViewById(R.id.llTitleToolbar).performClick();
        Intent toList = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity list = Phone.start(toList);
        RecyclerView rows = list.findViewById(R.id.rv_my_location);
        assertEquals("Paris, France\nRome, Italy\n", Phone.texts(rows));
        // one by one: the row's delete icon, confirmed
        rows.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        // The delete needs the dialog's positive button; until then the row stays.
        confirm();
        Phone.runUntil(() -> rows.getChildCount() == 1, 2000);
        assertEquals("Rome, Italy\n", Phone.texts(rows));
        // several at once: edit mode, select, the delete icon, confirmed
        list.findViewById(R.id.iv_edit_location).performClick();
        rows.getChildAt(0).performClick();
        list.findViewById(R.id.iv_delete_location).performClick();
        confirm();
        Phone.runUntil(() -> rows.getChildCount() == 0, 2000);
        // Once every row is gone, Phone.texts finds no text under the list and returns an empty
        // string.
        assertEquals("", Phone.texts(rows));
        // without places and auto-detect, leaving is refused
        list.findViewById(R.id.tg_current_location).performClick();
        // The toggle switches auto-detect off, leaving no place and no current location to show.
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", list));
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertEquals(list.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
        // Switching auto-detect back on is enough to let back finish the list.
        list.findViewById(R.id.tg_current_location).performClick();
        list.onBackPressed();
        assertTrue(list.isFinishing());
        returnResult(list, main, toList);
        // The condition is always false, so this just pumps the looper and services for 500 ms;
        // the false result is ignored.
        Phone.runUntil(() -> false, 500);
        assertEquals(2 + 2, main.getPager().getAdapter().getCount());
        assertEquals("London,United Kingdom", title.getText().toString());
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void addressFallbacks() throws Exception {
        grantLocation();
        Context app = Phone.app();
        // the device geocoder's answer: its last two lines
        android.location.Address potsdam = new android.location.Address(Locale.UK);
        potsdam.setAddressLine(0, "Am Neuen Markt 1");
        potsdam.setAddressLine(1, "Potsdam");
        potsdam.setAddressLine(2, "Germany");
        DeviceGeocoder.answer = Arrays.asList(potsdam);
        assertEquals("Potsdam, Germany", locate(52.3906, 13.0645));
        // an answer whose whole text is its line 0
        android.location.Address oneLine = new android.location.Address(Locale.UK);
        oneLine.setAddressLine(0, "Am Neuen Markt 1, 14467 Potsdam, Germany");
        DeviceGeocoder.answer = Arrays.asList(oneLine);
        assertEquals("Am Neuen Markt 1, 14467 Potsdam, Germany", locate(52.3907, 13.0646));
        // no answer from the device: the online geocode ("region, country" of the nearest city)
        DeviceGeocoder.answer = new ArrayList<>();
        // With an empty device reply, the address comes from the local server's geocode.
        assertEquals("Ile-de-France, France", locate(48.86, 2.35));
        // nothing found anywhere: the job still reports and ends, the address stays
        int broadcasts = shadowOf(Phone.app()).getBroadcastIntents().size();
        // The earlier "Ile-de-France, France" is still expected, so a failed lookup leaves the
        // stored address unchanged.
        assertEquals("Ile-de-France, France", locate(-30, -120));
        assertEquals(broadcasts + 1, shadowOf(Phone.app()).getBroadcastIntents().size());
        assertEquals("com.droidteam.weather.location.service",
                shadowOf(Phone.app()).getBroadcastIntents().get(broadcasts).getAction());
    }

    @Test
    public void destroyedWhileConnectingAsksForNoFix() {
        grantLocation();
        // Only created, never started: the receiver call below is what connects the client.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        // GPS turning on connects the client; the service ends before the connection is made
        for (ShadowApplication.Wrapper receiver : new ArrayList<>(shadowOf(Phone.app()).getRegisteredReceivers())) {
            if (receiver.intentFilter.hasAction(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                receiver.broadcastReceiver.onReceive(service.get(), new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            }
        }
        service.destroy();
        // Runs the callbacks posted before destroy, so a late connection result gets handled after
        // the service ends.
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager manager = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        // An empty listener list shows that no update request survived the destroy.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    /** Runs the location job for a device fix and gives the stored current address. */
    private static String locate(double lat, double lng) throws Exception {
        // The fix has to exist before the job starts, since the job reads it when it runs.
        setDeviceLocation(lat, lng);
        LocationService.enqueue(Phone.app(), new Intent(Phone.app(), LocationService.class));
        // runUntil keeps calling Phone.runStartedServices, which runs recorded work on its own
        // threads; the wait ends once none is alive.
        assertTrue(Phone.runUntil(() -> !Phone.jobsRunning(), 15000));
        Address current = ApplicationModules.getCurrentAddress(Phone.app());
        // Returns null when no current address has ever been stored.
        return current == null ? null : current.getFormatted_address();
    }

    private static MainActivity startMain() throws Exception {
        Activity first = Phone.launch();
        // A first run shows the units screen; its done button starts the main activity, which
        // Phone.nextActivity builds.
        if (first.findViewById(R.id.btn_setting_done) != null) {
            first.findViewById(R.id.btn_setting_done).performClick();
            return (MainActivity) Phone.nextActivity();
        }
        return (MainActivity) first;
    }

    private static void grantLocation() {
        // Grants fine and coarse together, so either permission check the app makes passes.
        shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void setDeviceLocation(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Stamped with the current time rather than left at zero.
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    private static void saveCurrentAddress(String name, double lat, double lng) {
        // Stored under the key whose address the main title shows at start, as
        // deniedPermissionGivesIpCity expects.
        PreferenceHelper.saveObjectSPR(Phone.place(name, lat, lng), "KEY_OBJECT_ADDRESS", Phone.app());
    }

    /**
     * Clicks the positive button of the most recently shown dialog, so call it right after the
     * dialog opens.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Hands a finished activity's result to the activity that started it. */
    private static void returnResult(Activity finished, Activity caller, Intent request) {
        // Fails early if the activity never finished, since its result would not be final.
        assertTrue(finished.isFinishing());
        // Robolectric doesn't deliver results itself; this feeds the finished activity's code and
        // data to the caller's onActivityResult for the original request.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
