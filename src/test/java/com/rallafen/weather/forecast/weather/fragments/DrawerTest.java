/*
 * Runs the app from its launcher in Robolectric with Paris saved and current location off, then
 * presses the navigation drawer's toggles and rows and checks what each one starts, schedules,
 * stores or shows. start() reaches the first-run units screen. openMain() presses Done, waits for
 * a degree sign and clears the recorded activities and services, so each later getNext… call sees
 * only what the test's own clicks caused. Alarms are picked out through the AlarmManager shadow by
 * the class their intent targets. The last test covers the units screen itself, both on the first
 * run and from the drawer, and later launches that skip it.
 */
package com.rallafen.weather.forecast.weather.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.MainActivity;
import com.rallafen.weather.forecast.weather.Phone;
import com.rallafen.weather.forecast.weather.activities.MyLocationActivity;
import com.rallafen.weather.forecast.weather.activities.NotificationSetting;
import com.rallafen.weather.forecast.weather.activities.SettingActivity;
import com.rallafen.weather.forecast.weather.activities.radar.RadarActivity;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.location.Geometry;
import com.rallafen.weather.forecast.weather.models.location.Location;
import com.rallafen.weather.forecast.weather.news.WeatherNewsPreferences;
import com.rallafen.weather.forecast.weather.service.AlarmService;
import com.rallafen.weather.forecast.weather.service.LockScreen;
import com.rallafen.weather.forecast.weather.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The drawer's toggles and rows, and the two screens that it opens, after a first run. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * The Robolectric application; started activities, services and alarms are read from its
     * shadow.
     */
    private final Application context = Phone.app();
    /**
     * Set by openMain(); it stays null before that.
     */
    private MainActivity main;

    /** The start command with a saved place; the first run takes what the units screen offers. */
    private Activity start(boolean takeTheUnitsOffered) throws Exception {
        // The server must be up before the first page fetches.
        Phone.startServer();
        // A saved place built by hand with its coordinates.
        Address paris = new Address("Paris,France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addAddress(context, paris);
        // Turns current location off, so the list holds Paris alone (see AddressStoreTest).
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        // On the first run the launcher opens the units screen.
        Activity units = Phone.launch();
        // Passing false leaves that screen open so the caller can choose units before openMain.
        if (takeTheUnitsOffered) {
            openMain(units);
        }
        return units;
    }

    private void openMain(Activity units) throws Exception {
        // Done moves on to MainActivity.
        units.findViewById(R.id.btn_setting_done).performClick();
        main = (MainActivity) Phone.nextActivity();
        // Waits for a degree sign, which means a temperature is on screen.
        assertTrue(Phone.runUntil(() -> shown().contains("°"), 30000));
        // Clears what the launch recorded, so later checks see only the test's own actions.
        shadowOf(context).clearNextStartedActivities();
        shadowOf(context).clearStartedServices();
    }

    private String shown() {
        return Phone.texts(main.getWindow().getDecorView());
    }

    private View drawer(int id) {
        // Searches inside the drawer only, so its ids cannot match a view on a page.
        return main.findViewById(R.id.navigation_drawer).findViewById(id);
    }

    private List<Intent> alarms(Class<?> service) {
        List<Intent> found = new ArrayList<>();
        // Each alarm's PendingIntent keeps the intent it was made from; matching that intent's
        // component class picks out one service's alarms.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(service.getName())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static String started(Intent intent) {
        // Returns null when nothing was started, so the assertion fails on a value instead of
        // throwing.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void togglesChangeThePagesOrStartAndStopTheirWork() throws Exception {
        start(true);
        // First-run defaults: Celsius, km/h and 24-hour time.
        assertTrue(shown().contains("°C") && shown().contains(" km/h") && !shown().contains(" AM"));
        drawer(R.id.tgTemperature).performClick();
        drawer(R.id.tgDistance).performClick();
        drawer(R.id.tg_time_format_menu).performClick();
        // Each toggle changes the shown units at once.
        assertTrue(shown().contains("°F") && shown().contains(" mph") && shown().contains(" AM"));

        drawer(R.id.tg_alarm).performClick();
        List<Intent> daily = alarms(AlarmService.class);
        // Daily weather sets three alarms, and their HOUR_OF_DAY values must sum to 36, as hours
        // 6, 12 and 18 do in any order.
        assertEquals(3, daily.size());
        assertEquals(6 + 12 + 18, daily.get(0).getIntExtra("HOUR_OF_DAY", 0)
                + daily.get(1).getIntExtra("HOUR_OF_DAY", 0) + daily.get(2).getIntExtra("HOUR_OF_DAY", 0));
        drawer(R.id.tg_alarm).performClick();
        // Turning it off cancels all three.
        assertTrue(alarms(AlarmService.class).isEmpty());

        drawer(R.id.tg_notifi_ongoing).performClick();
        // The ongoing notification schedules one alarm and also starts its service right away.
        assertEquals(1, alarms(NotificationService.class).size());
        assertEquals(NotificationService.class.getName(), started(shadowOf(context).getNextStartedService()));
        drawer(R.id.tg_notifi_ongoing).performClick();
        assertTrue(alarms(NotificationService.class).isEmpty());

        // the lock screen goes off only once confirmed
        ShadowSettings.setCanDrawOverlays(true);
        // With overlay permission granted, turning the lock screen on starts its service without
        // asking.
        drawer(R.id.tg_lock_screen).performClick();
        assertEquals(LockScreen.class.getName(), started(shadowOf(context).getNextStartedService()));
        drawer(R.id.tg_lock_screen).performClick();
        // Turning it off asks first, and the setting stays "true" until the question is answered.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", context));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button keeps the lock screen on.
        assertTrue(((ToggleButton) drawer(R.id.tg_lock_screen)).isChecked());
        drawer(R.id.tg_lock_screen).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button stops LockScreen and stores "false".
        assertEquals(LockScreen.class.getName(), started(shadowOf(context).getNextStoppedService()));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", context));

        drawer(R.id.tg_daily_weather_news).performClick();
        // Weather news turns on without a question. Turning it off waits for the dialog, whose
        // negative button is the one that switches it off.
        assertTrue(WeatherNewsPreferences.isWeatherNewsEnabled(context));
        drawer(R.id.tg_daily_weather_news).performClick();
        assertTrue(WeatherNewsPreferences.isWeatherNewsEnabled(context));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(WeatherNewsPreferences.isWeatherNewsEnabled(context));

        // the plain blue replaces the weather picture, which comes back
        ImageView home = main.findViewById(R.id.ivHome);
        // Remembers which resource the home picture was made from.
        int picture = shadowOf(home.getDrawable()).getCreatedFromResId();
        drawer(R.id.tg_backround_by_weather).performClick();
        // Off stores "false" and shows the blue_background_2 colour in place of the picture.
        assertEquals("false", PreferenceHelper.getStringKey("key_auto_change_bg", context));
        assertEquals(context.getColor(R.color.blue_background_2), ((ColorDrawable) home.getDrawable()).getColor());
        drawer(R.id.tg_backround_by_weather).performClick();
        assertEquals("true", PreferenceHelper.getStringKey("key_auto_change_bg", context));
        // Turning it back on restores the same picture resource.
        assertEquals(picture, shadowOf(home.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutPermissionTheTogglesOnlyAskForIt() throws Exception {
        start(true);
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Toasts stay recorded across the test, so the count is taken first.
        int toasts = ShadowToast.shownToastCount();
        drawer(R.id.tg_alarm).performClick();
        drawer(R.id.tg_notifi_ongoing).performClick();
        assertEquals(context.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        // Each of the two toggles shows one toast asking to enable notifications and does nothing
        // else.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertTrue(alarms(AlarmService.class).isEmpty() && alarms(NotificationService.class).isEmpty());
        assertNull(shadowOf(context).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission, the lock-screen toggle asks for the permission and starts no
        // service.
        drawer(R.id.tg_lock_screen).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The test expects request code 1102 for that request.
        assertEquals(1102, request.requestCode);
        assertNull(shadowOf(context).getNextStartedService());
        // The setting stays off until the permission is given.
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", context));
    }

    @Test
    public void rowsStartTheirScreensAndTheVersionShows() throws Exception {
        start(true);
        // Opening the drawer marks it as learned in the default preferences.
        NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView, false);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("navigation_drawer_learned", false));
        assertEquals("Version 1.0", ((TextView) drawer(R.id.tv_version)).getText().toString());

        main.getPager().setCurrentItem(2);
        drawer(R.id.llHome).performClick();
        // Home goes back to page 1, the first real page, from page 2.
        assertEquals(1, main.getPager().getCurrentItem());
        drawer(R.id.llLocation).performClick();
        IntentForResult places = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), started(places.intent));
        // The locations screen is started for a result, with request code 110.
        assertEquals(110, places.requestCode);
        drawer(R.id.llWeatherRadar).performClick();
        assertEquals(RadarActivity.class.getName(), started(shadowOf(context).getNextStartedActivity()));
        drawer(R.id.ll_unit_settings).performClick();
        Intent units = shadowOf(context).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started(units));
        // The units screen opened from the drawer carries the resetting flag; the last test shows
        // that Done then only closes it.
        assertTrue(units.getBooleanExtra("key_resetting_unit", false));

        drawer(R.id.ll_notifi).performClick();
        // The notification settings screen is started for real to see what it does.
        Activity notificationSetting = Phone.start(shadowOf(context).getNextStartedActivity());
        assertTrue(notificationSetting instanceof NotificationSetting);
        Intent system = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(context.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // It hands on to the system's app notification settings for this package and then
        // finishes.
        assertTrue(notificationSetting.isFinishing());

        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.ShareActivity";
        // Registers one target for plain-text sends so the share row has an app to point to.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        drawer(R.id.llShare).performClick();
        Intent share = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share row wraps its intent in a chooser, and the inner intent must name the
        // registered package.
        assertEquals("com.twitter.android", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());

        drawer(R.id.llfeedback).performClick();
        Intent mail = shadowOf(context).getNextStartedActivity();
        // Feedback opens a mail intent whose subject starts with "Feedback".
        assertEquals("mailto:feedback@appsite.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback"));
        drawer(R.id.llReportProblem).performClick();
        // Report a problem opens the same kind of mail intent with its own subject.
        assertTrue(shadowOf(context).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Report a problem"));
        drawer(R.id.llRate).performClick();
        // Rate opens this app's market page, More apps opens another app's, and Website opens a
        // web page.
        assertEquals("market://details?id=com.ombre.forecast", shadowOf(context).getNextStartedActivity().getDataString());
        drawer(R.id.llMoreApp).performClick();
        assertEquals("market://details?id=com.realtimeforecastpro.weather", shadowOf(context).getNextStartedActivity().getDataString());
        drawer(R.id.ll_website).performClick();
        assertEquals("http://appsite.example/en", shadowOf(context).getNextStartedActivity().getDataString());

        // remove ads: "Later" leaves the offer, "No thanks" and OK end it, OK opens the developer page
        shadowOf(context).clearNextStartedActivities();
        drawer(R.id.llRemoveAds).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        // The neutral button stores nothing, so the offer stays open.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("GET_PRO_APP_VERSION_DISABLE"));
        drawer(R.id.llRemoveAds).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button stores the disable flag and opens nothing; the row still shows the
        // dialog afterwards.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GET_PRO_APP_VERSION_DISABLE", false));
        assertNull(shadowOf(context).getNextStartedActivity());
        drawer(R.id.llRemoveAds).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button opens the developer's market page.
        assertTrue(shadowOf(context).getNextStartedActivity().getDataString().startsWith("market://developer"));
    }

    @Test
    public void unitsScreenWritesWhatThePagesReadAndHandsOnToMain() throws Exception {
        // Stops on the first-run units screen so units can be chosen there.
        Activity first = start(false);
        ((ToggleButton) first.findViewById(R.id.tg_setting_fahrenheit)).setChecked(true);
        ((Spinner) first.findViewById(R.id.sp_setting_wind)).setSelection(1);
        // Fahrenheit and wind index 1 are chosen before Done.
        openMain(first);
        // The first-run choices reach the pages.
        assertTrue(shown().contains("°F") && shown().contains(" mph"));
        // The drawer's temperature toggle matches the choice.
        assertTrue(((ToggleButton) drawer(R.id.tgTemperature)).isChecked());

        // from the drawer it changes the open pages and closes
        drawer(R.id.ll_unit_settings).performClick();
        // Starts for real the units screen the drawer asked for.
        Activity again = Phone.start(shadowOf(context).getNextStartedActivity());
        ((ToggleButton) again.findViewById(R.id.tg_setting_fahrenheit)).setChecked(false);
        again.findViewById(R.id.btn_setting_done).performClick();
        // From the drawer, Done closes the screen.
        assertTrue(again.isFinishing());
        // It starts no new MainActivity.
        assertNull(shadowOf(context).getNextStartedActivity());
        // The pages already open switch back to Celsius.
        assertTrue(shown().contains("°C"));

        // later launches, and a widget's, go straight on to the main screen
        Intent widget = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("KEY_LOCATION_WIDGET", "Paris,France");
        // After the first run, the launcher activity shows no units screen.
        assertNull(Phone.start(widget).findViewById(R.id.btn_setting_done));
        Intent handedOn = shadowOf(context).getNextStartedActivity();
        // It hands on to MainActivity, passing along the widget's place and KEY_HAS_WIDGET set to
        // true.
        assertEquals(MainActivity.class.getName(), started(handedOn));
        assertEquals("Paris,France", handedOn.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(handedOn.getBooleanExtra("KEY_HAS_WIDGET", false));
    }
}
