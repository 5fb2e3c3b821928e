/*
 * Robolectric tests that start MainActivity through Phone and check what its home pager shows.
 * Before each test, start launches the app and waits until pager position 1 shows a temperature;
 * after each test, stop ends WeatherStandIn. The first test compares that page with the weather
 * data the app saved for its current place. The second test saves one more place, sends the
 * location broadcast, and checks that the new place goes in front of the advertisement page, which
 * keeps the last real position. Pages are read through the adapter's fragments, so positions
 * follow AddressPagerAdapter's numbering, with its loop page at 0.
 */
package com.rallafen.weather.forecast.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.adapters.AddressPagerAdapter;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.weather.AdConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WeatherStandIn;

/** Issue 5: the app starts from its launcher entry and fills its pager. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Set anew by start before each test; every test and helper reads the pager through it.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // The server has to be up before the activity starts, because the first load of weather
        // data begins during startup.
        Phone.startServer();
        main = Phone.startMain();
        // The tests only make sense once page 1 has loaded, so a false result here fails setup
        // instead of letting them run against an empty pager.
        assertTrue(Phone.runUntil(() -> StartApp.showsTemperature(page(1)), 30000));
    }

    @After
    public void stop() {
        // Runs after every test, pass or fail, so the next test's startServer begins from a
        // stopped state.
        WeatherStandIn.stop();
    }

    @Test
    public void firstPageShowsTheStandInTemperatureOfItsPlace() {
        // Without a location permission the first place is the IP lookup's city, which the app saves.
        Address place = ApplicationModules.getCurrentAddress(main);
        assertEquals("London,United Kingdom", place.getFormatted_address());
        // The weather entry is looked up by the key "lat,lng", built from the saved place's
        // coordinates in that order.
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(main,
                place.getGeometry().getLocation().getLat() + "," + place.getGeometry().getLocation().getLng());
        assertEquals("51.5074", weather.getLatitude());
        // The data holds Fahrenheit, while the page shows whole Celsius degrees, so the test
        // converts and rounds the same way; for example, 59.0 gives 15, which must match the
        // integer parsed from tvTemperature.
        assertEquals(Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature())),
                Integer.parseInt(text(page(1), R.id.tvTemperature)));
    }

    @Test
    public void addressBroadcastRefillsThePagerWithTheAdPageLast() throws Exception {
        AddressPagerAdapter pager = (AddressPagerAdapter) main.getPager().getAdapter();
        // Two real pages before the broadcast: the saved place and the advertisement page.
        assertEquals(2, pager.getRealCount());
        Preference.addAddress(main, Phone.place("Paris, France", 48.8566, 2.3522));
        main.sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        // The result of the wait is not checked here; the assertEquals below reports the actual
        // count if the wait ran out.
        Phone.runUntil(() -> pager.getRealCount() == 3, 5000);

        assertEquals(3, pager.getRealCount());
        // With three real pages, position 2 is the added place and position 3 is the advertisement
        // page.
        main.getPager().setCurrentItem(2);
        assertTrue(Phone.runUntil(() -> StartApp.showsTemperature(page(2)), 30000));
        main.getPager().setCurrentItem(3);
        Phone.runUntil(() -> page(3).findViewById(R.id.ll_adsview).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.VISIBLE, page(3).findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(View.GONE, page(3).findViewById(R.id.ll_home_weather).getVisibility());
        // The ad page's two containers must hold the exact shared AdView objects as their first
        // child, not copies.
        assertSame(AdConfig.pageBanner, ((ViewGroup) page(3).findViewById(R.id.ll_native_home_page)).getChildAt(0));
        assertSame(AdConfig.mainBanner, ((ViewGroup) page(3).findViewById(R.id.ll_ads_two)).getChildAt(0));
    }

    /**
     * Position is the pager's raw position, so 1 is the first real page; getView is null until
     * that fragment has been created.
     */
    private View page(int position) {
        return ((AddressPagerAdapter) main.getPager().getAdapter()).getItem(position).getView();
    }

    private static String text(View root, int id) {
        // Assumes the id exists under root and is a TextView; otherwise the test fails with an
        // exception instead of an assertion.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
