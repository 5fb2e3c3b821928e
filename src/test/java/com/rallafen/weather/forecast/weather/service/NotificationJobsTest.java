/*
 * Tests NotificationService's ongoing notification, id 1122, and AlarmService's daily
 * notification, id 1100, against Paris weather saved with a chosen update time. Setup pins the
 * default zone and Robolectric's clock, starts the server and turns off the current-location page;
 * teardown stops the server and restores the zone. savePlaceWithWeatherFrom rewrites the shared
 * forecast to 212 °F, so a shown 100 °C or a leading 212 marks cached data and anything else marks
 * the fetched answer. alarmAt runs an AlarmService intent on the test's thread at a set time,
 * while text and shown read a posted notification's text and custom layout.
 */
package com.rallafen.weather.forecast.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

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
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.TimeZone;

import standin.WeatherStandIn;

/**
 * Issue 11: the ongoing notification 1122 (NotificationService) and the daily notification 1100
 * (AlarmService). The services' package is instrumented so that their System.currentTimeMillis()
 * reads Robolectric's clock, which the tests set (UTC).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.rallafen.weather.forecast.weather.service")
public class NotificationJobsTest {
    /** 2024-06-03 06:07:30 UTC. */
    private static final long SIX_O_SEVEN = 1717394850000L;
    private static final long MINUTE = 60 * 1000L;
    /**
     * Location key of the saved place, matching the Geometry built in savePlaceWithWeatherFrom.
     */
    private static final String PARIS = "48.8566,2.3522";
    private final Application app = Phone.app();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    /**
     * Reads posted notifications by id; getNotification gives null when nothing is posted under
     * that id.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);
    /**
     * Holds the previous default zone from setUp until tearDown, because TimeZone.setDefault
     * affects the whole JVM.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // In UTC, the clock's 06:07 is the hour and minute the services see.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(SIX_O_SEVEN);
        Phone.startServer();
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
    }

    @After
    public void tearDown() {
        WeatherStandIn.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void ongoingNotificationRefreshesStaleWeatherAndShowsItInTheChosenUnit() throws Exception {
        // Stamped an hour before now, so the service treats the cache as stale and fetches.
        savePlaceWithWeatherFrom(SIX_O_SEVEN - 60 * MINUTE);
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        // Fahrenheit is chosen, so the shown figure is the reading rounded, with no conversion.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);

        app.startService(new Intent(app, NotificationService.class));
        // Waits for all three together: the cache stamped with the clock's time, notification 1122
        // posted, and its text no longer starting with the cached 212.
        assertTrue(Phone.runUntil(() -> cached().getUpdatedTime() == SIX_O_SEVEN && notifications.getNotification(1122) != null
                && !shown(1122, R.id.tv_temperature_second).startsWith("212"), 20000));

        // Already in °F, so it is only rounded; for example, 71.6 would show as 72.
        long fetched = Math.round(cached().getCurrently().getTemperature());
        assertEquals(fetched + "°F (" + cached().getCurrently().getSummary() + ")", shown(1122, R.id.tv_temperature_second));
        assertEquals("Paris, France", shown(1122, R.id.tv_address_second));
        // Formatted from the UTC clock: 06:07:30 shows as 06:07.
        assertEquals("06:07", shown(1122, R.id.tv_time_system));
        int flags = notifications.getNotification(1122).flags;
        // Masks to the two flags, so any other flags on the notification do not matter.
        assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR,
                flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR));
    }

    @Test
    public void dailyAlarmAt0607PostsCachedWeatherThenFetchedWeather() throws Exception {
        savePlaceWithWeatherFrom(SIX_O_SEVEN - 60 * MINUTE);
        // Hour 6, the same hour the clock shows, so the alarm is in its window.
        Intent alarm = new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", 6);

        // Goes through startCommand, so the intent is handled on the service's worker thread, not
        // the test's.
        Robolectric.buildService(AlarmService.class, alarm).create().startCommand(0, 1);
        // The cached weather is posted from the service's worker thread, before any answer can
        // arrive on the main looper.
        long end = System.currentTimeMillis() + 10000;
        // Polls with Thread.sleep alone, for up to 10 s of real time, leaving the main looper
        // untouched.
        while (notifications.getNotification(1100) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotNull(notifications.getNotification(1100));
        assertEquals("Paris, France", notifications.getNotification(1100).extras.getString(Notification.EXTRA_TITLE));
        // 212 °F converts to exactly 100 °C; with no unit preference saved, Celsius is shown.
        assertEquals("100°C (Rain)", text(1100));

        // Now the main looper may deliver the fetched answer, and the text must move away from the
        // cached 100.
        assertTrue(Phone.runUntil(() -> cached().getUpdatedTime() == SIX_O_SEVEN && !text(1100).startsWith("100"), 20000));
        long fetched = Math.round(WeatherUtils.fahrenheitToCelsius(cached().getCurrently().getTemperature()));
        assertEquals(fetched + "°C (" + cached().getCurrently().getSummary() + ")", text(1100));
    }

    @Test
    public void dailyAlarmPostsOnlyInItsHourUpToMinuteTen() {
        // Weather stamped with the current clock time.
        savePlaceWithWeatherFrom(SIX_O_SEVEN);
        // An alarm for hour 12 while the clock reads 06:07 posts nothing.
        alarmAt(SIX_O_SEVEN, 12);
        assertNull(notifications.getNotification(1100));

        // At 06:10:30 the hour is still 6 and the minute is 10, within the window, so the cached
        // 100 °C is posted.
        alarmAt(SIX_O_SEVEN + 3 * MINUTE, 6);
        assertEquals("100°C (Rain)", text(1100));

        // Clears 1100, so the next check sees only a new post.
        manager.cancelAll();
        // At 06:11:30 the minute is 11, past ten, so nothing is posted.
        alarmAt(SIX_O_SEVEN + 4 * MINUTE, 6);
        assertNull(notifications.getNotification(1100));
    }

    @Test
    public void withoutAPlaceBothNotificationsAreCancelled() {
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        // Both ids are posted beforehand so their cancelling can be seen; each builder sets a
        // small icon.
        manager.notify(1100, new Notification.Builder(app).setSmallIcon(R.drawable.notif_temp_mild).build());
        manager.notify(1122, new Notification.Builder(app).setSmallIcon(R.drawable.notif_temp_mild).build());

        // No place is saved in this test, so both services run with nothing to show.
        alarmAt(SIX_O_SEVEN, 6);
        // Called directly on the created service, with no start command.
        Robolectric.buildService(NotificationService.class).create().get().refreshAddressWeather();

        assertNull(notifications.getNotification(1100));
        assertNull(notifications.getNotification(1122));
    }

    /** AlarmService handles an alarm for the hour at the given time, on the test's thread. */
    private void alarmAt(long time, int hour) {
        // Sets Robolectric's clock first, since AlarmService reads the time while handling the
        // intent.
        SystemClock.setCurrentTimeMillis(time);
        Intent alarm = new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", hour);
        // Calling onHandleIntent directly runs it on the test's thread, so it has finished when
        // alarmAt returns.
        Robolectric.buildService(AlarmService.class, alarm).create().get().onHandleIntent(alarm);
    }

    /** Paris saved as the only place, its weather (212 °F, "Rain") cached at the given time. */
    private void savePlaceWithWeatherFrom(long updated) {
        Address paris = new Address("Paris, France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addAddress(app, paris);
        // The replace hits only currently's temperature: the hourly entry's 50 is followed by a
        // brace, not a comma, and temperatureMin and temperatureMax have other values.
        WeatherEntity weather = GsonHelper.fromJson(LockScreenTest.FORECAST.replace("\"temperature\":50,", "\"temperature\":212,"), WeatherEntity.class);
        weather.setUpdatedTime(updated);
        ApplicationModules.getInstance().saveWeatherData(app, PARIS, weather);
    }

    private WeatherEntity cached() {
        return ApplicationModules.getInstance().getWeatherData(app, PARIS);
    }

    private String text(int id) {
        // String.valueOf turns a missing text into "null" instead of throwing.
        return String.valueOf(notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The text of a view of the notification's custom layout. */
    private String shown(int id, int viewId) {
        // Applies the notification's RemoteViews to the app context, giving the views it would
        // show.
        View content = notifications.getNotification(id).contentView.apply(app, null);
        TextView view = content.findViewById(viewId);
        assertNotNull(view);
        return view.getText().toString();
    }
}
