/*
 * Runs the weather-news card end to end with Robolectric shadows. setUp starts the server through
 * Phone, turns off the current-location place, saves London as a place, keeps the shadow
 * AlarmManager, and puts the app in the background with overlay permission. Tests reach the card
 * only by sending the scheduled alarm's PendingIntent; ring then polls until a new showing dialog
 * appears, and text reads one view's text from it. The first test changes the JVM's default time
 * zone, which tearDown resets after stopping the server.
 */
package com.rallafen.weather.forecast.weather.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.MainActivity;
import com.rallafen.weather.forecast.weather.Phone;
import com.rallafen.weather.forecast.weather.database.ApplicationModules;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.location.Geometry;
import com.rallafen.weather.forecast.weather.models.location.Location;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;
import com.rallafen.weather.forecast.weather.network.BaseApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import standin.WeatherStandIn;

/**
 * The daily weather-news card: the switch schedules the alarm, whose broadcast reaches
 * ScreenStateReceiver, which queues GetDataService, which shows the card of the first place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the card laid out with real text sizes
public class NewsTest {
    private static final String LONDON = "London, United Kingdom";
    /**
     * Built from London's coordinates, so stored() reads the weather saved for the place that
     * setUp adds.
     */
    private static final String KEY = WeatherUtils.buildLocationKey(51.5074, -0.1278);
    private final Application app = Phone.app();
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        Phone.startServer();
        // With current location off, London is the place the card is built for.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        Address london = new Address(LONDON, false);
        london.setGeometry(new Geometry(new Location(51.5074, -0.1278)));
        Preference.addAddress(app, london);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // the app in the background, with the overlay permission
        BaseApplication.activityPaused();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopServer() {
        WeatherStandIn.stop();
        // setDefault(null) restores the JVM's own default zone, undoing the shift made in the
        // first test.
        TimeZone.setDefault(null);
    }

    @Test
    public void turningNewsOnSchedulesTheAlarmWhoseBroadcastShowsTheCard() throws Exception {
        // Starting from off makes the next call a real switch-on, which is what schedules the
        // alarm.
        WeatherNewsPreferences.setWeatherNewsEnabled(app, false);
        WeatherNewsPreferences.setWeatherNewsEnabled(app, true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats once a day and targets ScreenStateReceiver by its component.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(ScreenStateReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // the phone's own zone on another date than London's
        TimeZone.setDefault(TimeZone.getTimeZone(ZonedDateTime.now(ZoneOffset.UTC).getHour() < 11 ? "GMT-12:00" : "GMT+14:00"));
        // Example: at 09:00 UTC the phone reads 21:00 on the previous day while London is still on
        // the UTC date, so the date check below shows that the card takes its date from London's
        // zone.
        Dialog first = ring(alarm.operation, null);
        // first stays effectively final for the lambda below, while card is reassigned by later
        // rings.
        Dialog card = first;
        assertEquals(LONDON, text(card, R.id.tv_address_name));
        assertEquals(ZonedDateTime.now(ZoneId.of("Europe/London")).format(DateTimeFormatter.ofPattern("EEE, MMM d, yyyy", Locale.US)),
                text(card, R.id.tvDate));
        // Temperatures are whole numbers with an optional minus sign, the summary starts with a
        // letter, and the rain line ends in a number followed by a percent sign.
        assertTrue(text(card, R.id.tvTemperature).matches("-?\\d+"));
        assertTrue(text(card, R.id.tvSummary).matches("\\p{L}.*"));
        assertTrue(text(card, R.id.tvMaxTemperature).matches("-?\\d+"));
        assertTrue(text(card, R.id.tv_rain_probability).matches(".*\\d+%"));
        // with the banner in, the buttons still show
        assertTrue(Phone.runUntil(() -> ((ViewGroup) first.findViewById(R.id.ll_ads_weather_news)).getChildCount() > 0, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays the card out
        // getGlobalVisibleRect returns true only when part of the button is on screen, so the
        // banner has not pushed it out of view.
        assertTrue(card.findViewById(R.id.btn_got_it).getGlobalVisibleRect(new Rect()));
        card.findViewById(R.id.btn_got_it).performClick();
        assertFalse(card.isShowing());
        // Got it closes the card without starting any activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // weather saved ten minutes ago is shown as it is and keeps its time
        WeatherEntity saved = stored();
        saved.setUpdatedTime(System.currentTimeMillis() - 600_000);
        ApplicationModules.getInstance().saveWeatherData(app, KEY, saved);
        // Passing the shown card makes ring wait for a new dialog instead of returning the old
        // one.
        card = ring(alarm.operation, card);
        assertEquals(saved.getUpdatedTime(), stored().getUpdatedTime());
        card.findViewById(R.id.btn_more_details).performClick();
        assertFalse(card.isShowing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // More details opens MainActivity without extras; only the settings link below adds
        // OPEN_APP_SETTINGS.
        assertFalse(opened.hasExtra("OPEN_APP_SETTINGS"));

        card = ring(alarm.operation, card);
        card.findViewById(R.id.tv_link_app_settings).performClick();
        assertFalse(card.isShowing());
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.hasExtra("OPEN_APP_SETTINGS"));
    }

    @Test
    public void receiverShowsNothingWithAppInFrontOrNewsOffAndTurnsNewsOffWithoutPermission() throws Exception {
        WeatherNewsPreferences.setWeatherNewsEnabled(app, true);
        PendingIntent alarm = alarms.getNextScheduledAlarm().operation;
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Each case sends the alarm, runs the loop for 100 ms and checks that no GetDataService
        // job was queued: first with the app in front, then with news off, then without overlay
        // permission.
        BaseApplication.activityResumed();
        alarm.send();
        // A condition that is never true makes runUntil simply run the loop for the full 100 ms.
        Phone.runUntil(() -> false, 100);
        assertNull(jobs.getPendingJob(GetDataService.jobId));
        // The app goes back to the background so that each later case is blocked only by its own
        // condition.
        BaseApplication.activityPaused();

        WeatherNewsPreferences.setWeatherNewsEnabled(app, false);
        alarm.send();
        Phone.runUntil(() -> false, 100);
        assertNull(jobs.getPendingJob(GetDataService.jobId));

        WeatherNewsPreferences.setWeatherNewsEnabled(app, true);
        ShadowSettings.setCanDrawOverlays(false);
        alarm.send();
        Phone.runUntil(() -> false, 100);
        assertNull(jobs.getPendingJob(GetDataService.jobId));
        // Losing the overlay permission turns news off and removes the alarm, and no dialog is
        // shown.
        assertFalse(WeatherNewsPreferences.isWeatherNewsEnabled(app));
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void overlayScreenShowsTheRainChanceAndNothingStaysUpWithoutPermissionOrForecast() throws Exception {
        WeatherNewsPreferences.setWeatherNewsEnabled(app, true);
        PendingIntent alarm = alarms.getNextScheduledAlarm().operation;
        ring(alarm, null).findViewById(R.id.btn_got_it).performClick(); // fetches London's weather

        MainActivity.isActive = false;
        // setup() takes the activity through create, start and resume, so a screen that gives up
        // has already finished by the time it returns.
        DailyNewsDIalogActivity screen = Robolectric.buildActivity(DailyNewsDIalogActivity.class).setup().get();
        assertFalse(screen.isFinishing());
        // The rain chance comes from the forecast fetched by the ring above.
        assertTrue(screen.rainProbabilityText.getText().toString().matches(".*\\d+%"));
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission the screen finishes itself during setup.
        assertTrue(Robolectric.buildActivity(DailyNewsDIalogActivity.class).setup().get().isFinishing());

        // saved weather without today's forecast: no empty card
        ShadowSettings.setCanDrawOverlays(true);
        WeatherEntity saved = stored();
        // Emptying the daily list leaves the saved weather with no forecast for today.
        saved.getDaily().getData().clear();
        ApplicationModules.getInstance().saveWeatherData(app, KEY, saved);
        // The latest dialog is kept so that any new dialog, showing or not, would count as a card.
        Dialog last = ShadowDialog.getLatestDialog();
        alarm.send();
        // runUntil returns false when three seconds pass without the condition coming true, which
        // is the expected outcome here.
        assertFalse(Phone.runUntil(() -> ShadowDialog.getLatestDialog() != last, 3000));
    }

    private WeatherEntity stored() {
        // Reads the weather saved under London's key through the shared ApplicationModules
        // instance.
        return ApplicationModules.getInstance().getWeatherData(app, KEY);
    }

    /** Sends the alarm's broadcast and waits for a new card. */
    private static Dialog ring(PendingIntent alarm, Dialog previous) throws Exception {
        alarm.send();
        // Waits up to 20 s for a dialog that differs from previous and is showing.
        assertTrue(Phone.runUntil(() -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        Dialog card = ShadowDialog.getLatestDialog();
        // The temperature view marks the dialog as the news card rather than some other dialog.
        assertNotNull(card.findViewById(R.id.tvTemperature));
        return card;
    }

    private static String text(Dialog card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
