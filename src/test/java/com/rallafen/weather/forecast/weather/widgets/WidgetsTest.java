/*
 * Tests the four widget providers side by side. For each kind a widget is created through
 * Robolectric's AppWidgetManager shadow, its id is kept in ids, and its drawn views are read back
 * with getViewFor. Places are added with Preference.addAddress, redraws come from
 * WeatherUtils.updateWidgets or button clicks, and awaitAll or runWithClock waits until every
 * widget shows the expected place and Phone reports no jobs running. Cached weather is read and
 * rewritten through ApplicationModules under a location key, which is how tests make data warm,
 * old or stale before the next redraw. Setup clears static widget state and re-registers providers
 * so each gets only broadcasts naming it.
 */
package com.rallafen.weather.forecast.weather.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.Phone;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.receiver.ClockReceiver;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import standin.WeatherStandIn;

/**
 * The four home-screen widgets, drawn by the app's own redraw and their own button broadcasts,
 * with the stand-in server behind WidgetService and WidgetTransService.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Parallel to LAYOUTS and ids: index k pairs a provider with the layout its widget is created
     * with and with that widget's id.
     */
    private static final Class<?>[] KINDS = {WidgetProvider.class, WidgetProviderTrans.class,
            NewWidgetProviderTrans.class, KWidgetProvider.class};
    private static final int[] LAYOUTS = {R.layout.view_widget, R.layout.view_widget_trans,
            R.layout.view_widget_new_trans, R.layout.layout_kwidget};
    private static final String LONDON = "London, United Kingdom";
    /**
     * Key under which the app caches London's weather, used to read it and overwrite it.
     */
    private static final String LONDON_KEY = WeatherUtils.buildLocationKey(51.5074, -0.1278);

    private final Application app = Phone.app();
    private ShadowAppWidgetManager widgets;
    /**
     * One widget id per kind, indexed as KINDS.
     */
    private final int[] ids = new int[KINDS.length];

    @Before
    public void setUp() throws Exception {
        Phone.startServer();
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        // the widget state lives in statics, which outlast a test
        WidgetStateManager.resetWidgetState(app);
        // A static set, emptied by hand as well, so nothing from an earlier test remains in it.
        WidgetStateManager.busyAddressIds.clear();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Robolectric hands an explicit broadcast also to each receiver whose filter takes its
        // action, Android to the named one only: re-registered under a filter that takes none,
        // each provider gets the broadcasts that name it.
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
                app.registerReceiver(wrapper.broadcastReceiver, new IntentFilter("named only"));
            }
        }
    }

    @After
    public void stopServer() {
        WeatherStandIn.stop();
    }

    @Test
    public void eachKindShowsEmptyLayoutThenDrawsFirstPlaceAndStepsThroughPlaces() throws Exception {
        createWidgets(1);
        // With no place saved yet, every kind shows its empty layout.
        for (int id : ids) {
            assertNotNull(widgets.getViewFor(id).findViewById(R.id.ll_widget_empty));
        }

        Preference.addAddress(app, Phone.place(LONDON, 51.5074, -0.1278));
        Preference.addAddress(app, Phone.place("Paris, France", 48.8566, 2.3522));
        // Two places, London first; the redraw shows the first place on every widget.
        WeatherUtils.updateWidgets(app);
        awaitAll(LONDON);
        for (int k = 0; k < KINDS.length; k++) {
            View view = widgets.getViewFor(ids[k]);
            String kind = KINDS[k].getSimpleName();
            // Any integer, possibly negative, since the value comes from the server's answer.
            assertTrue(kind, text(view, R.id.tv_temperature_widget).matches("-?\\d+"));
            assertTrue(kind, text(view, R.id.tv_summary_widget).matches("\\p{L}.*"));
            ImageView icon = view.findViewById(R.id.iv_weather_status_widget);
            // The icon must be a weather icon other than wx_unknown, judged by the resource it was
            // created from.
            assertNotEquals(kind, R.drawable.wx_unknown, shadowOf(icon.getDrawable()).getCreatedFromResId());
            // The refresh spinner must be hidden once drawing is done.
            assertEquals(kind, View.GONE, view.findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        }
        // Only the fourth kind, KWidgetProvider, is checked for a humidity of one to three digits
        // followed by %.
        assertTrue(text(widgets.getViewFor(ids[3]), R.id.hudimity).matches("\\d{1,3}%"));

        // a reading of 83.4 °F shows as 29 °C: converted, then rounded once, as on the page
        Gson gson = new Gson();
        // Sets every temperature, temperatureMin and temperatureMax to 83.4; the class [-0-9.E]+
        // also matches numbers Gson writes in exponent form. Rounding first would give 83 °F, then
        // 28.3, and show 28.
        String warm = gson.toJson(cached()).replaceAll("\"temperature(Min|Max)?\":[-0-9.E]+", "\"temperature$1\":83.4");
        ApplicationModules.getInstance().saveWeatherData(app, LONDON_KEY, gson.fromJson(warm, WeatherEntity.class));
        WeatherUtils.updateWidgets(app);
        assertTrue(Phone.runUntil(() -> {
            for (int id : ids) {
                // All four widgets must show 29 before the wait ends.
                if (!"29".equals(text(widgets.getViewFor(id), R.id.tv_temperature_widget))) {
                    return false;
                }
            }
            return true;
        }, 10000));

        // Next moves each widget from London to Paris and previous moves it back, following the
        // order the places were added.
        for (int id : ids) {
            click(id, R.id.iv_next_widget);
        }
        awaitAll("Paris, France");
        for (int id : ids) {
            click(id, R.id.iv_previous_widget);
        }
        awaitAll(LONDON);
    }

    @Test
    public void oneUpdateOfTwoWidgetsDrawsBoth() throws Exception {
        Preference.addAddress(app, Phone.place(LONDON, 51.5074, -0.1278));
        // ids keeps the first widget of each kind's batch
        createWidgets(2);
        // Only the first widget of each kind is checked, though both came from one update.
        awaitAll(LONDON);
    }

    @Test
    public void weatherOlderThanItsHoursIsFetchedAgain() throws Exception {
        drawLondon();
        // each kind shows a place of its own, which only its widget fetches, with London's
        // weather of three days ago: no hourly entry is for the present hour
        double[][] spots = {{48.8566, 2.3522}, {52.52, 13.405}, {40.4168, -3.7038}, {41.9028, 12.4964}};
        String[] keys = new String[KINDS.length];
        // Three days in seconds, the unit of the forecast's time fields.
        long days = 3 * 24 * 60 * 60L;
        Gson gson = new Gson();
        // Shifts every "time" field back by three days; for example, 1700000000 becomes
        // 1699740800. sunriseTime and sunsetTime do not match, because the pattern needs a quote
        // right before "time".
        String json = Pattern.compile("\"time\":(\\d+)").matcher(gson.toJson(cached()))
                .replaceAll(m -> "\"time\":" + (Long.parseLong(m.group(1)) - days));
        WeatherEntity old = gson.fromJson(json, WeatherEntity.class);
        // Update stamp three days old, in milliseconds.
        old.setUpdatedTime(System.currentTimeMillis() - days * 1000);
        for (int k = 0; k < KINDS.length; k++) {
            Preference.addAddress(app, Phone.place("Place " + k, spots[k][0], spots[k][1]));
            keys[k] = WeatherUtils.buildLocationKey(spots[k][0], spots[k][1]);
            ApplicationModules.getInstance().saveWeatherData(app, keys[k], old);
            WidgetStateManager.saveWidgetAddress(app, ids[k], keys[k], k + 1);
        }
        WeatherUtils.updateWidgets(app);
        for (int k = 0; k < KINDS.length; k++) {
            String key = keys[k];
            // Passes once the saved entity for that key is stamped later than the old one, which
            // means a fetch for it was saved.
            assertTrue(KINDS[k].getSimpleName(), Phone.runUntil(() -> ApplicationModules.getInstance()
                    .getWeatherData(app, key).getUpdatedTime() > old.getUpdatedTime(), 30000));
        }
    }

    @Test
    public void clockReceiverThatTheAppRegisteredIsUnregistered() {
        // After the call, no ClockReceiver may remain among the registered receivers.
        WidgetStateManager.unregisterClockReceiver(app);
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof ClockReceiver);
        }
    }

    @Test
    public void refreshFetchesRedrawsAndStopsTheSpinner() throws Exception {
        drawLondon();
        for (int id : ids) {
            // Aged again before each widget's refresh, so every click has something to fetch.
            long before = ageCache();
            refresh(id, () -> cached().getUpdatedTime() > before);
        }
    }

    @Test
    public void failedRefreshStillStopsTheSpinner() throws Exception {
        drawLondon();
        // The server is stopped before refreshing, so every fetch fails, yet the spinner must
        // still stop.
        WeatherStandIn.stop();
        for (int id : ids) {
            ageCache();
            // Nothing needs to be fetched here; only the spinner, idle jobs and the address are
            // checked.
            refresh(id, () -> true);
        }
    }

    @Test
    public void currentLocationNotYetFoundIsLookedUpThenDrawn() throws Exception {
        // location off: the IP lookup finds the place
        currentLocationByIpOnly();
        // Creating the widget alone starts the lookup; no place is saved.
        int id = widgets.createWidget(WidgetProvider.class, R.layout.view_widget);
        // The expected text has no space after the comma, unlike LONDON.
        assertTrue(Phone.runUntil(() -> "London,United Kingdom".equals(text(widgets.getViewFor(id), R.id.tv_address_widget))
                && text(widgets.getViewFor(id), R.id.tv_temperature_widget).matches("-?\\d+"), 30000));
    }

    @Test
    public void unreadableIpReplyIsNotLookedUpOverAndOver() throws Exception {
        currentLocationByIpOnly();
        // an IP-lookup service whose reply names a country code but is no location
        AtomicInteger lookups = new AtomicInteger();
        // A local server on a free port answers every path with the 12 bytes of "country_code" and
        // counts each call.
        HttpServer ipLookup = HttpServer.create(new InetSocketAddress(0), 0);
        ipLookup.createContext("/", exchange -> {
            lookups.incrementAndGet();
            exchange.sendResponseHeaders(200, 12);
            exchange.getResponseBody().write("country_code".getBytes());
            exchange.close();
        });
        ipLookup.start();
        // Points weather.ipfind.url at that server for the lookups below.
        System.setProperty("weather.ipfind.url", "http://localhost:" + ipLookup.getAddress().getPort());
        try {
            // through WidgetService, then through WidgetTransService
            for (int k = 0; k < 2; k++) {
                WidgetStateManager.busyAddressIds.clear();
                int before = lookups.get();
                widgets.createWidget(KINDS[k].asSubclass(AppWidgetProvider.class), LAYOUTS[k]);
                // First, at least one new lookup and no job running.
                assertTrue(Phone.runUntil(() -> lookups.get() > before && !Phone.jobsRunning(), 20000));
                // Runs one more second with no condition and then notes the count; two further
                // seconds must add no lookup.
                Phone.runUntil(() -> false, 1000);
                int settled = lookups.get();
                Phone.runUntil(() -> false, 2000);
                assertEquals(KINDS[k].getSimpleName(), settled, lookups.get());
            }
        } finally {
            // Stopped in finally, so a failed assertion still frees the port.
            ipLookup.stop(0);
        }
    }

    /** The current-location page on, with the phone's location off: only the IP lookup finds it. */
    private void currentLocationByIpOnly() {
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers off, so no location fix can come from the phone.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /** Creates count widgets of each kind, each kind's in one update; ids keeps the first of each. */
    private void createWidgets(int count) {
        for (int k = 0; k < KINDS.length; k++) {
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> kind = (Class<? extends AppWidgetProvider>) KINDS[k];
            // createWidgets makes count widgets in one batch; [0] keeps the first id.
            ids[k] = widgets.createWidgets(kind, LAYOUTS[k], count)[0];
        }
    }

    private void drawLondon() throws Exception {
        Preference.addAddress(app, Phone.place(LONDON, 51.5074, -0.1278));
        createWidgets(1);
        awaitAll(LONDON);
    }

    private void awaitAll(String address) throws Exception {
        // Done when every widget shows the address with a nonempty temperature and Phone reports
        // no jobs running, within 30 s.
        assertTrue(address, Phone.runUntil(() -> {
            for (int id : ids) {
                View view = widgets.getViewFor(id);
                if (!address.equals(text(view, R.id.tv_address_widget)) || text(view, R.id.tv_temperature_widget).isEmpty()) {
                    return false;
                }
            }
            return !Phone.jobsRunning();
        }, 30000));
    }

    /** Makes the cached weather an hour old, so that a refresh fetches; returns its new time. */
    private long ageCache() {
        WeatherEntity entity = cached();
        // An hour before System.currentTimeMillis(); the returned stamp lets callers compare the
        // next saved time with it.
        entity.setUpdatedTime(System.currentTimeMillis() - 60 * 60 * 1000L);
        ApplicationModules.getInstance().saveWeatherData(app, LONDON_KEY, entity);
        return entity.getUpdatedTime();
    }

    private WeatherEntity cached() {
        return ApplicationModules.getInstance().getWeatherData(app, LONDON_KEY);
    }

    /** Taps the refresh button: the service runs, the place is drawn again and the spinner stops. */
    private void refresh(int id, BooleanSupplier fetched) throws Exception {
        click(id, R.id.iv_refresh_widget);
        // The refresh counts as done only when the fetch condition holds, the spinner is hidden
        // and no job runs.
        assertTrue(runWithClock(() -> fetched.getAsBoolean() && !spinning(id) && !Phone.jobsRunning()));
        assertEquals(LONDON, text(widgets.getViewFor(id), R.id.tv_address_widget));
    }

    /** Phone.runUntil with the main looper's clock going on, so that delayed redraws come. */
    private static boolean runWithClock(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of a 50 ms Phone.runUntil followed by 100 ms of main-looper time, so
        // delayed posts come due: about 20 s of looper time in all.
        for (int step = 0; step < 200; step++) {
            if (Phone.runUntil(done, 50)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    private void click(int id, int button) {
        widgets.getViewFor(id).findViewById(button).performClick();
    }

    private boolean spinning(int id) {
        return widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE;
    }

    private static String text(View view, int id) {
        TextView textView = view.findViewById(id);
        // Null when the layout lacks the id; awaitAll's equals check then fails instead of
        // throwing.
        return textView == null ? null : textView.getText().toString();
    }
}
