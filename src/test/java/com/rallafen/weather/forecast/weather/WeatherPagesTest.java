/*
 * Drives the main screen's pager in Robolectric against the server started by Phone.startServer,
 * with Paris and Berlin saved before launch, and checks each weather page against the forecast the
 * app stored for that place. Before each test, start() saves the two places, starts MainActivity
 * and waits for page 1 to show a temperature; stop() then stops WeatherStandIn. The helpers take a
 * page's fragment from the AddressPagerAdapter by position and look up views inside it, so a page
 * must be shown with show() before its views are read. Expected values come from the WeatherEntity
 * stored under a "lat,lng" key, converted with WeatherUtils and rounded the way the screen rounds
 * them.
 */
package com.rallafen.weather.forecast.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.adapters.AddressPagerAdapter;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.fragments.WeatherHomeFragment;
import com.rallafen.weather.forecast.weather.helpers.DateTimeUtils;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.DataDay;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.utility.UtilsLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WeatherStandIn;

/**
 * Issue 6: the weather pages of two saved places in one time zone (Paris, Berlin), after the
 * IP lookup's London: pages 1 to 3, the ad page 4, and the loop pages 0 and 5.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherPagesTest {
    /**
     * Place keys in the "lat,lng" form that WeatherUtils.buildLocationKey produces and
     * ApplicationModules stores forecasts under. LONDON belongs to page 1, which the unit test
     * reads; the other two are the saved places.
     */
    private static final String LONDON = "51.5074,-0.1278", PARIS = "48.8566,2.3522", BERLIN = "52.52,13.405";
    /**
     * Set afresh by start() before each test; every helper reaches the pages through its pager.
     */
    private MainActivity main;

    @Before
    public void start() throws Exception {
        // The server must be up before launch, because start() waits for page 1 to show a fetched
        // temperature.
        Phone.startServer();
        // Places are saved before the activity starts so its pager is built with them; addAddress
        // skips an identical repeat (see AddressStoreTest).
        Preference.addAddress(Phone.app(), Phone.place("Paris, France", 48.8566, 2.3522));
        Preference.addAddress(Phone.app(), Phone.place("Berlin, Germany", 52.52, 13.405));
        main = Phone.startMain();
        // Page 1 is the first real page. shows() becomes true once its temperature view holds a
        // digit; the wait gives up after 30 s.
        assertTrue(Phone.runUntil(() -> shows(1), 30000));
    }

    @After
    public void stop() {
        // Stops WeatherStandIn so that the next test's start() begins with a new server.
        WeatherStandIn.stop();
    }

    @Test
    public void eachPageShowsItsOwnPlace() throws Exception {
        // Pages 2 and 3 hold Paris and Berlin, in the order they were saved.
        for (int page = 2; page <= 3; page++) {
            String place = page == 2 ? PARIS : BERLIN;
            show(page);
            // Reads the copy the app stored for this place, so the expected values match what the
            // page was built from.
            WeatherEntity weather = stored(place);
            // Latitude and longitude come back as strings, so joining them with a comma must give
            // the key exactly.
            assertEquals(place, weather.getLatitude() + "," + weather.getLongitude());
            // Stored temperatures are Fahrenheit and Celsius is the default unit, so the expected
            // figure is the converted value, rounded. number() fails if the view holds anything
            // but the number.
            assertEquals(celsius(weather.getCurrently().getTemperature()), number(page, R.id.tvTemperature));
            // Forecast times are Unix seconds, so they are multiplied by 1000 to get milliseconds
            // before offset() shifts them to the place's local time.
            assertEquals(DateTimeUtils.formatTime(weather.getCurrently().getTime() * 1000, offset(weather), "HH:mm"), text(page, R.id.tvHour));
            // Sunrise comes from the first daily entry and uses the same 24-hour format.
            assertEquals(DateTimeUtils.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000, offset(weather), "HH:mm"),
                    text(page, R.id.tvSunrise));
            // the hourly strip with its line chart, the daily strip with its bar chart
            assertEquals(25, ((RecyclerView) view(page, R.id.rvHour)).getAdapter().getItemCount());
            // The hourly line chart's bounds must hold exactly 24 at index 1 (delta 0), one less
            // than the 25 rows of the hourly strip.
            assertEquals(24f, ((LineChart) view(page, R.id.line_chart_hourly)).getData().getBounds()[1], 0f);
            // The daily list has one row per stored day, and the bar strip has one bar per stored
            // day.
            assertEquals(weather.getDaily().getData().size(), ((RecyclerView) view(page, R.id.rvDay)).getAdapter().getItemCount());
            RecyclerView bars = (RecyclerView) view(page, R.id.rvChartDaily);
            assertEquals(weather.getDaily().getData().size(), bars.getAdapter().getItemCount());
            // The largest bar height, in pixels, among the bars currently laid out.
            int tallest = 0;
            // Only the children the RecyclerView has laid out are walked, not every adapter item,
            // so getChildAdapterPosition maps each child back to its day.
            for (int i = 0; i < bars.getChildCount(); i++) {
                tallest = Math.max(tallest, bars.getChildAt(i).findViewById(R.id.iv_chart_item_daily).getLayoutParams().height);
                // each bar's labels round as the daily list does
                DataDay day = weather.getDaily().getData().get(bars.getChildAdapterPosition(bars.getChildAt(i)));
                assertEquals(celsius(day.getTemperatureMax()) + "\u1d52", ((TextView) bars.getChildAt(i).findViewById(R.id.tv_temp_max)).getText().toString());
                assertEquals(celsius(day.getTemperatureMin()) + "\u1d52", ((TextView) bars.getChildAt(i).findViewById(R.id.tv_temp_min)).getText().toString());
            }
            // The tallest laid-out bar must be exactly 165 dp converted to pixels. This is the
            // height the test expects for the day with the widest spread.
            assertEquals("the widest day's bar", UtilsLib.convertDPtoPixel(main, 165), tallest);
            // the radar preview
            WebView radar = (WebView) ((ViewGroup) view(page, R.id.web_radar_address)).getChildAt(0);
            // The radar WebView's URL must carry the place's coordinates as query values. For
            // example, PARIS "48.8566,2.3522" becomes "lat=48.8566&lng=2.3522&", and the trailing
            // & stops a longer longitude from also matching.
            assertTrue(shadowOf(radar).getLastLoadedUrl().contains("lat=" + place.replace(",", "&lng=") + "&"));
        }
    }

    @Test
    public void loopPagesRepeatTheEndsAndHandOnToTheRealPages() {
        ViewPager pager = main.getPager();
        AddressPagerAdapter adapter = (AddressPagerAdapter) pager.getAdapter();
        // Six positions: a loop copy at each end, wrapped around London, Paris, Berlin and the ad
        // page.
        assertEquals(6, adapter.getCount());
        // Position 0 repeats the ad page, which is the last real page, so its Address is an ad
        // entry.
        assertTrue(address(0).isAdView());
        // Position 5 repeats page 1, so both carry the same address.
        assertEquals(address(1).getFormatted_address(), address(5).getFormatted_address());
        assertEquals("Berlin, Germany", address(3).getFormatted_address());

        // a swipe that comes to rest on a loop page jumps to the real page of its place
        pager.setCurrentItem(0);
        // Phone.frames keeps the frames running until the pager rests on page 4 or 2 s pass, and
        // returns false if it never does.
        assertTrue(Phone.frames(main, () -> pager.getCurrentItem() == 4, 2000));
        pager.setCurrentItem(5);
        // Likewise, resting on position 5 hands on to page 1.
        assertTrue(Phone.frames(main, () -> pager.getCurrentItem() == 1, 2000));
    }

    @Test
    public void unitSettingsChangeTheShownValues() throws Exception {
        // London is page 1, the page this test reads throughout.
        WeatherEntity weather = stored(LONDON);
        Currently now = weather.getCurrently();
        DataDay today = weather.getDaily().getData().get(0);

        // Sets Fahrenheit on, km off, 12-hour time on, wind index 1 (mph), pressure index 0 (mmHg)
        // and precipitation index 1 (inches).
        Activity settings = openUnitSettings(true, false, true, 1, 0, 1);
        // In Fahrenheit the stored value is only rounded; for example, 77.5 shows as 78.
        assertEquals(Math.round(now.getTemperature()), number(1, R.id.tvTemperature));
        assertEquals("°F", text(1, R.id.current_temp_unit_symbol));
        assertEquals(Math.round(today.getTemperatureMax()), number(1, R.id.tvMaxTemperature));
        // Wind is stored in mph and shown rounded, with a space before the unit.
        assertEquals(Math.round(now.getWindSpeed()) + " mph", text(1, R.id.tvWindSpeed));
        // Pressure is stored in hPa; the page shows WeatherUtils' mmHg conversion as it stands,
        // with no further rounding by the page.
        assertEquals(WeatherUtils.hpaToMmHg(today.getPressure()) + " mmHg", text(1, R.id.tvPressure));
        // Precipitation in inches keeps four decimals and has no space; for example, 0.0123 shows
        // as "0.0123in".
        assertEquals(String.format("%.4f", now.getPrecipIntensity()) + "in", text(1, R.id.tvPrecipitation));
        // 12-hour time with a suffix, for example "06:42 AM".
        assertTrue(text(1, R.id.tvSunrise).matches("\\d\\d:\\d\\d [AP]M"));
        // The feels-like value in tvWillHome follows the same temperature unit.
        assertEquals(Math.round(now.getApparentTemperature()), number(1, R.id.tvWillHome));
        // Each unit must appear under the label the settings spinner shows for the chosen index.
        assertUnitLabels(settings);

        // °F back to °C from the drawer's toggle
        main.findViewById(R.id.tgTemperature).performClick();
        // The drawer toggle switches the unit at once, without going back through the units
        // screen.
        assertEquals(celsius(now.getTemperature()), number(1, R.id.tvTemperature));
        assertEquals("°C", text(1, R.id.current_temp_unit_symbol));
        assertEquals(celsius(today.getTemperatureMin()), number(1, R.id.tvMinTemperature));

        // the other list positions of each unit; a wind unit against the distance unit stays
        assertUnitLabels(openUnitSettings(false, true, false, 2, 2, 0));
        // After the second pass (km on, wind index 2, pressure index 2, 24-hour time), wind shows
        // in m/s even though km is on, and pressure shows in atm.
        assertEquals(Math.round(WeatherUtils.mphToMps(now.getWindSpeed())) + " m/s", text(1, R.id.tvWindSpeed));
        assertEquals(WeatherUtils.hpaToAtm(today.getPressure()) + " atm", text(1, R.id.tvPressure));
        // 24-hour time has no AM/PM suffix.
        assertTrue(text(1, R.id.tvSunrise).matches("\\d\\d:\\d\\d"));
        // Wind index 0 gives km/h even with km off, and pressure index 3 gives mbar.
        assertUnitLabels(openUnitSettings(false, false, false, 0, 3, 0));
        assertEquals(Math.round(WeatherUtils.mphToKmh(now.getWindSpeed())) + " km/h", text(1, R.id.tvWindSpeed));
        assertEquals(WeatherUtils.hpaToMbar(today.getPressure()) + " mbar", text(1, R.id.tvPressure));
        // Pressure index 1 shows the stored hPa value unconverted.
        assertUnitLabels(openUnitSettings(false, false, false, 0, 1, 0));
        assertEquals(today.getPressure() + " hPa", text(1, R.id.tvPressure));
    }

    @Test
    public void moreHoursMoreDaysAndATappedDayOpenListsWithRows() throws Exception {
        // Shows Paris first so that its more-hours and more-days rows exist.
        show(2);
        WeatherEntity weather = stored(PARIS);
        view(2, R.id.llMoreHour).performClick();
        // rows() reads main.hourlyListFragment again on each poll and returns -1 until the list
        // and its adapter exist; the list must end up with one row per stored hourly entry.
        assertTrue(Phone.runUntil(() -> rows(main.hourlyListFragment, R.id.lvHour) == weather.getHourly().getData().size(), 5000));
        view(2, R.id.llMoreDay).performClick();
        // The same check for the daily list, with one row per stored day.
        assertTrue(Phone.runUntil(() -> rows(main.dailyWeatherFragment, R.id.lvDay) == weather.getDaily().getData().size(), 5000));

        // A tapped day asks for its hours (the history request); Berlin shares Paris' day, and
        // gets its own hours.
        long day = weather.getDaily().getData().get(1).getTime();
        // Position 1 is the second daily row on each page; its time is the key the hourly store
        // uses.
        for (int page = 2; page <= 3; page++) {
            String place = page == 2 ? PARIS : BERLIN;
            show(page);
            RecyclerView days = (RecyclerView) view(page, R.id.rvDay);
            // Taps the row's day header. findViewHolderForAdapterPosition needs position 1 to be
            // laid out.
            days.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rl_day_of_week).performClick();
            Fragment hours = main.detailFragment;
            // The day's detail list must reach 24 rows, one per hour, within 20 s.
            assertTrue(Phone.runUntil(() -> rows(hours, R.id.lvHour) == 24, 20000));
            // The hourly store is keyed by the day's time alone, so Berlin's tap replaces Paris'
            // entry. Checking after each tap shows that each tap fetched its own place.
            WeatherEntity dayHours = ApplicationModules.getInstance().getHourlyWeatherData(main, day);
            assertEquals(place, dayHours.getLatitude() + "," + dayHours.getLongitude());
        }
    }

    @Test
    public void cacheIsReusedUnder15MinutesAndFetchedAgainFrom30() throws Exception {
        // London's forecast stored under Paris and Berlin, at ages that decide reuse or refetch
        WeatherEntity london = stored(LONDON);
        // 10 minutes old: Paris' page and a manual refresh both reuse it.
        seed(PARIS, london, 10);
        // 31 minutes old: past 30 minutes, so showing Berlin fetches again.
        seed(BERLIN, london, 31);
        // London's local hour, which Paris' page shows for as long as it uses the seeded copy.
        String londonHour = DateTimeUtils.formatTime(london.getCurrently().getTime() * 1000, offset(london), "HH:mm");

        show(2);
        // Showing Paris with a 10-minute-old copy does not refetch.
        assertEquals(londonHour, text(2, R.id.tvHour));
        WeatherHomeFragment paris = page(2);
        // A pull-to-refresh on 10-minute-old data must end without fetching.
        paris.onRefresh();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(2, R.id.swipe_refresh_layout);
        // Waits for the refresh spinner to stop.
        assertTrue(Phone.runUntil(() -> !swipe.isRefreshing(), 5000));
        // For the next 1.5 s the stored Paris entry must keep London's latitude. runUntil
        // returning false means no fetch replaced it.
        assertFalse(Phone.runUntil(() -> stored(PARIS).getLatitude().equals("48.8566"), 1500));

        // pull to refresh with 20 minutes old data fetches again
        seed(PARIS, london, 20);
        // Refreshes again after the copy has been reseeded as 20 minutes old.
        paris.onRefresh();
        // The hour leaves London's value once Paris' own forecast is on screen.
        assertTrue(Phone.runUntil(() -> !londonHour.equals(text(2, R.id.tvHour)), 20000));
        assertEquals("48.8566", stored(PARIS).getLatitude());
        // After the refetch, the page and the store agree.
        assertEquals(celsius(stored(PARIS).getCurrently().getTemperature()), number(2, R.id.tvTemperature));

        show(3);
        // Showing Berlin with its 31-minute-old copy fetched Berlin's own forecast.
        assertEquals("52.52", stored(BERLIN).getLatitude());
        assertEquals(celsius(stored(BERLIN).getCurrently().getTemperature()), number(3, R.id.tvTemperature));
    }

    /** Opens the units screen from the drawer, chooses, and comes back with Done. */
    private Activity openUnitSettings(boolean fahrenheit, boolean km, boolean twelveHours, int wind, int pressure, int precipitation) throws Exception {
        // Opens the units screen from the drawer row; Phone.nextActivity returns the activity that
        // click asked for.
        main.findViewById(R.id.ll_unit_settings).performClick();
        Activity settings = Phone.nextActivity();
        ((ToggleButton) settings.findViewById(R.id.tg_setting_fahrenheit)).setChecked(fahrenheit);
        ((ToggleButton) settings.findViewById(R.id.tg_setting_km)).setChecked(km);
        ((ToggleButton) settings.findViewById(R.id.tg_setting_time_12h)).setChecked(twelveHours);
        ((Spinner) settings.findViewById(R.id.sp_setting_wind)).setSelection(wind);
        ((Spinner) settings.findViewById(R.id.sp_setting_pressure)).setSelection(pressure);
        ((Spinner) settings.findViewById(R.id.sp_setting_precipitation)).setSelection(precipitation);
        // Done saves the choices. Idling the main looper then runs the queued work, so the pages
        // show the new units before the caller reads them.
        settings.findViewById(R.id.btn_setting_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so that assertUnitLabels can read the chosen spinner labels.
        return settings;
    }

    /** The page shows each unit under the name the units screen gave it. */
    private void assertUnitLabels(Activity settings) {
        // Wind and pressure end with a space and then the spinner's label.
        assertTrue(text(1, R.id.tvWindSpeed).endsWith(" " + ((Spinner) settings.findViewById(R.id.sp_setting_wind)).getSelectedItem()));
        assertTrue(text(1, R.id.tvPressure).endsWith(" " + ((Spinner) settings.findViewById(R.id.sp_setting_pressure)).getSelectedItem()));
        // Precipitation has no space before its label, for example "0.0000in".
        assertTrue(text(1, R.id.tvPrecipitation).endsWith(
                "" + ((Spinner) settings.findViewById(R.id.sp_setting_precipitation)).getSelectedItem()));
    }

    private void show(int page) throws Exception {
        main.getPager().setCurrentItem(page);
        // Moving the pager makes it build the page's fragment if needed; the method then waits up
        // to 30 s for a digit in that page's temperature view.
        assertTrue(Phone.runUntil(() -> shows(page), 30000));
    }

    private boolean shows(int page) {
        // A fragment's view is null until it has been created, so this is checked before searching
        // it.
        return page(page).getView() != null && StartApp.showsTemperature(page(page).getView());
    }

    private WeatherHomeFragment page(int page) {
        // Asks the pager's adapter for the fragment at that position.
        return (WeatherHomeFragment) ((AddressPagerAdapter) main.getPager().getAdapter()).getItem(page);
    }

    private Address address(int page) {
        // Each page's fragment carries its place as the serializable "Address" argument.
        return (Address) page(page).getArguments().getSerializable("Address");
    }

    private View view(int page, int id) {
        // Looks the id up inside that page only, because every page uses the same ids.
        return page(page).getView().findViewById(id);
    }

    private String text(int page, int id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    private long number(int page, int id) {
        // Long.parseLong throws on any unit text, so these views must hold the bare number.
        return Long.parseLong(text(page, id));
    }

    /** The place's offset from UTC in milliseconds. */
    private static int offset(WeatherEntity weather) {
        // The offset is stored as hours in text and may be fractional: "7" gives 25,200,000 ms and
        // "5.5" gives 19,800,000 ms.
        return (int) (Float.parseFloat(weather.getOffset()) * 3600000f);
    }

    private static long celsius(double fahrenheit) {
        // Rounds like the screen does. Math.round rounds halves up, so 24.5 becomes 25 and -0.5
        // becomes 0.
        return Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit));
    }

    private static int rows(Fragment list, int id) {
        ListView view = list.getView() == null ? null : list.getView().findViewById(id);
        // Returns -1 while the list or its adapter is missing, a value no expected count can
        // equal.
        return view == null || view.getAdapter() == null ? -1 : view.getAdapter().getCount();
    }

    private WeatherEntity stored(String place) {
        // The forecast stored under the "lat,lng" key, or null if nothing is stored there (see
        // WeatherCacheTest).
        return ApplicationModules.getInstance().getWeatherData(main, place);
    }

    private void seed(String place, WeatherEntity weather, int minutesOld) {
        // Backdates the save time in long arithmetic; for example, 31 minutes gives 1,860,000 ms.
        weather.setUpdatedTime(System.currentTimeMillis() - minutesOld * 60000L);
        // Saving under the place's key makes the app treat London's forecast as that place's
        // cached copy.
        ApplicationModules.getInstance().saveWeatherData(main, place, weather);
    }
}
