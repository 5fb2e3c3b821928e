/*
 * Tests the LockScreen service under Robolectric, with a saved Paris place, its forecast cached in
 * Fahrenheit, Celsius chosen for display, and overlay drawing allowed. Each test creates the
 * service, then either waits for the server's answer or idles the main looper. It then inspects
 * the views added to the shadow WindowManager, where index 1 holds the lock layout. The helper
 * windows reads those views, text reads a TextView, and swipe feeds a synthetic horizontal drag.
 * The server that setup starts is stopped after each test, so every test begins with its own.
 */
package com.rallafen.weather.forecast.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.Phone;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.GsonHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.location.Geometry;
import com.rallafen.weather.forecast.weather.models.location.Location;
import com.rallafen.weather.forecast.weather.models.weather.Currently;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.WeatherStandIn;

/** Issue 10: the lock-screen overlay, its unlock gestures, the permission branch and the lock menu. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /** A cached forecast in the server's US units: 50 °F now, dew point 41 °F, 41..55 °F today. */
    static final String FORECAST = "{\"latitude\":48.8566,\"longitude\":2.3522,\"timezone\":\"Europe/Paris\",\"offset\":1,"
            + "\"currently\":{\"summary\":\"Rain\",\"icon\":\"rain\",\"temperature\":50,\"apparentTemperature\":46,\"dewPoint\":41,"
            + "\"humidity\":0.7,\"pressure\":1012,\"windSpeed\":10,\"windBearing\":90,\"cloudCover\":0.9},"
            + "\"hourly\":{\"data\":[{\"time\":1700000000,\"icon\":\"rain\",\"temperature\":50},{\"time\":1700003600,\"icon\":\"rain\",\"temperature\":49}]},"
            + "\"daily\":{\"data\":[{\"time\":1699995600,\"icon\":\"rain\",\"temperatureMin\":41,\"temperatureMax\":55,"
            + "\"sunriseTime\":1700030000,\"sunsetTime\":1700063000}]}}";
    /**
     * Key under which ApplicationModules keeps the saved place's weather: latitude and longitude
     * joined by a comma, the same point given to the Geometry in setup.
     */
    private static final String PARIS = "48.8566,2.3522";
    private final Application app = Phone.app();

    @Before
    public void savedPlaceWithCachedWeather() throws Exception {
        Phone.startServer();
        // Turns off the current-location page, so the saved place is the only one the service
        // shows.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        // Saved as the string "false", so the lock screen shows Celsius and the assertions convert
        // the Fahrenheit forecast with fahrenheitToCelsius.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        Address paris = new Address("Paris, France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addAddress(app, paris);
        // Parsed from FORECAST with its Fahrenheit values and saved under
        // KEY_ADD_DATABASE_WEATHER, so the lock screen has data to show before the refresh
        // answers.
        WeatherEntity cached = GsonHelper.fromJson(FORECAST, WeatherEntity.class);
        cached.setAddressFormatted("Paris, France");
        PreferenceHelper.saveObjectSPR(cached, "KEY_ADD_DATABASE_WEATHER", app);
        // Without this the service takes the branch tested in
        // withoutOverlayPermissionItOpensThatSettingAndStops.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopServer() {
        // Shuts the server down, so the next test's setup can start it again.
        WeatherStandIn.stop();
    }

    @Test
    public void startFillsBothPagesAndSwipeOrBarUnlockRemovesItsWindows() throws Exception {
        // create() alone brings the lock screen up; no start command is sent.
        Robolectric.buildService(LockScreen.class).create();
        // The refresh asks the server for the place and saves the answer.
        assertTrue(Phone.runUntil(() -> ApplicationModules.getInstance().getWeatherData(app, PARIS) != null, 20000));
        // Index 1 is the lock layout, and every view below is looked up under it.
        View root = windows().get(1);
        // Both added windows must use TYPE_APPLICATION_OVERLAY, the window type that drawing over
        // other apps needs.
        assertEquals(2, windows().size());
        for (View window : windows()) {
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) window.getLayoutParams()).type);
        }
        // Once the saved answer is shown, the pull-to-refresh spinner must be off.
        assertFalse(((SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
        // banner page: clock, place, temperature in °C; details page: place, temperature, dew point in °C,
        // all of the fetched weather, which replaced the cached 10 °C and 5 °C
        Currently fetched = ApplicationModules.getInstance().getWeatherData(app, PARIS).getCurrently();
        // Converted first and then rounded, as the view shows it; for example, the cached 50 °F
        // gives 10.0 and shows as 10.
        long temperature = Math.round(WeatherUtils.fahrenheitToCelsius(fetched.getTemperature()));
        // Only the clock's shape is checked, two digits, a colon and two digits, since its value
        // follows the real time.
        assertTrue(text(root, R.id.tv_time_hour_lock).matches("\\d\\d:\\d\\d"));
        assertEquals("Paris, France", text(root, R.id.tv_address_lock));
        assertEquals(temperature, Long.parseLong(text(root, R.id.tv_temperature_lock)));
        assertEquals("Paris, France", text(root, R.id.tv_name_lock));
        assertEquals(temperature, Long.parseLong(text(root, R.id.tv_temperature_lock_details)));
        // Compared as a string: the rounded long is joined to "" so it matches the view's text
        // exactly, with no decimals.
        assertEquals(Math.round(WeatherUtils.fahrenheitToCelsius(fetched.getDewPoint())) + "", text(root, R.id.tvDewPointLock));

        // a swipe along the page-indicator strip pulls the layout open
        View strip = root.findViewById(R.id.indicator_lock);
        // Starts 10 px in and ends 20 px beyond the right edge, at the vertical middle of the
        // indicator strip, so the whole drag runs along it.
        swipe(root, 10, root.getWidth() + 20, (strip.getTop() + strip.getBottom()) / 2f);
        // Unlocking must remove both windows, not just hide them.
        assertEquals(0, windows().size());

        // A fresh service for the second gesture, since the first unlock removed every window.
        Robolectric.buildService(LockScreen.class).create();
        // Runs pending main-looper work, so the windows are in place before the bar is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View bar = windows().get(1).findViewById(R.id.iv_unlock);
        // Coordinates are relative to the bar itself, because the events are dispatched to it
        // directly: from x = 10 to its full width, at half its height.
        swipe(bar, 10, bar.getWidth(), bar.getHeight() / 2f);
        assertEquals(0, windows().size());
    }

    @Test
    public void withoutOverlayPermissionItOpensThatSettingAndStops() {
        ShadowSettings.setCanDrawOverlays(false);
        LockScreen service = Robolectric.buildService(LockScreen.class).create().get();

        // The permission screen must be the only route the service takes; its intent is read from
        // the shadow's queue of started activities.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // "package:" followed by the app's name is the data URI form the overlay-permission screen
        // takes.
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        // The service stops itself instead of adding windows it is not allowed to draw.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, windows().size());
    }

    @Test
    public void lockMenuTogglesTakeEffectAndDoneUnlocks() throws Exception {
        PreferenceHelper preferences = new PreferenceHelper();
        Robolectric.buildService(LockScreen.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings icon on the lock layout opens the lock menu as a Dialog, read back as the
        // latest one shown.
        windows().get(1).findViewById(R.id.iv_setting_lock).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // The menu must be an overlay window too, or it could not appear above the lock screen.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, menu.getWindow().getAttributes().type);

        // First tap turns the lock screen on: the preference becomes true and LockScreen is
        // started.
        menu.findViewById(R.id.tg_lock_screen_menu).performClick();
        assertTrue(preferences.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(LockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Second tap reverses both: the preference becomes false and LockScreen is stopped; each
        // getNext call consumes the entry it returns.
        menu.findViewById(R.id.tg_lock_screen_menu).performClick();
        assertFalse(preferences.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(LockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // the daily notification: AlarmService at 06, 12 and 18 h, minute 6-10, each with its hour
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        menu.findViewById(R.id.tg_notifi_screen_menu).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        List<Integer> hours = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
            // Collects each alarm's HOUR_OF_DAY extra, so the set can be compared after sorting
            // without depending on scheduling order.
            hours.add(intent.getIntExtra("HOUR_OF_DAY", -1));
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // The trigger time must fall in the hour the intent names; for example, extra 12 with
            // a trigger at 12:08.
            assertEquals(intent.getIntExtra("HOUR_OF_DAY", -1), at.get(Calendar.HOUR_OF_DAY));
            assertTrue(at.get(Calendar.MINUTE) >= 6 && at.get(Calendar.MINUTE) <= 10);
        }
        // Natural ordering, so the three hours can be compared with the list 6, 12, 18.
        hours.sort(null);
        assertEquals(Arrays.asList(6, 12, 18), hours);
        menu.findViewById(R.id.tg_notifi_screen_menu).performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        // Turning the toggle off must cancel all three alarms.
        assertEquals(0, alarms.getScheduledAlarms().size());

        // with the lock screen turned off, "Done" closes it and sends the unlock broadcast
        menu.findViewById(R.id.tvDoneLock).performClick();
        assertFalse(menu.isShowing());
        assertEquals(0, windows().size());
        // Scans every broadcast the app sent, since others may be among them; one with the unlock
        // action is enough.
        boolean sent = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            sent |= "com.rallafen.weather.forecast.weather.unlock".equals(broadcast.getAction());
        }
        assertTrue(sent);
    }

    /**
     * Views added through the app's WindowManager and not yet removed, read from its Robolectric
     * shadow.
     */
    private List<View> windows() {
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing id fails here as an assertion, not later as a NullPointerException.
        assertNotNull(view);
        return view.getText().toString();
    }

    /** A finger dragged across the view from x = from to x = to at height y. */
    private static void swipe(View view, float from, float to, float y) {
        // Every event shares down time t; ten MOVE steps, 10 ms apart, each advance a tenth of the
        // distance, and UP comes at t + 120 at x = to. For example, from 10 to 110 passes through
        // 20, 30 and so on up to 110.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, to, y, 0));
    }
}
