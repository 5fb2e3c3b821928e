/*
 * Builds and runs the navigation drawer of the main screen. It inflates the drawer layout, wires
 * its rows to navigation, sharing, feedback and radar actions, and binds a set of toggles to
 * stored settings for units, time format, lock screen, notifications, daily news and automatic
 * backgrounds. Each toggle listener saves its value through PreferenceHelper and then passes the
 * change on, by rescheduling AlarmManager alarms, refreshing home screen widgets or calling static
 * listeners on AdConfig. The host must be a MainActivity that implements
 * NavigationDrawerCallbacks, and setUp must be called with the DrawerLayout before the drawer
 * toggle is used. The ignoreToggleChanges flag lets code set the lock screen toggle without its
 * listener treating that as a user action.
 */
package com.rallafen.weather.forecast.weather.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.ombre.forecast.R;
import com.rallafen.lib.ExitGuard;
import com.rallafen.weather.forecast.weather.AppConfig;
import com.rallafen.weather.forecast.weather.MainActivity;
import com.rallafen.weather.forecast.weather.activities.NotificationSetting;
import com.rallafen.weather.forecast.weather.activities.SettingActivity;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.AppShareHelper;
import com.rallafen.weather.forecast.weather.helpers.LocationSettings;
import com.rallafen.weather.forecast.weather.helpers.NotificationChecker;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.Settings;
import com.rallafen.weather.forecast.weather.news.WeatherNewsPreferences;
import com.rallafen.weather.forecast.weather.service.AlarmService;
import com.rallafen.weather.forecast.weather.service.NotificationService;
import com.rallafen.weather.forecast.weather.service.LockScreen;
import com.rallafen.weather.forecast.weather.weather.AdConfig;
import com.rallafen.weather.forecast.weather.weather.LockStateListener;
import com.rallafen.weather.forecast.weather.widgets.KWidgetProvider;
import com.rallafen.weather.forecast.weather.widgets.NewWidgetProviderTrans;
import com.rallafen.weather.forecast.weather.widgets.WidgetProvider;
import com.rallafen.weather.forecast.weather.widgets.WidgetProviderTrans;
import com.utility.SharedPreference;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, LockStateListener {

    /**
     * Bundle key that keeps selectedPosition across recreation; written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Default SharedPreferences key recording that the drawer has been opened at least once;
     * onDrawerOpened writes it only on the first opening.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Static, so every instance shares the layout and drawer view that the last setUp call stored;
     * closeDrawer and selectItem check drawerLayout for null because it stays unset until setUp
     * runs.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    /**
     * Created in setUp; onOptionsItemSelected dereferences it, so setUp must run before any menu
     * item reaches this fragment.
     */
    private static ActionBarDrawerToggle drawerToggle;
    private NavigationDrawerCallbacks callbacks;
    private boolean learnedDrawer;
    /**
     * Starts at 1, the position that the Home row selects, and is replaced by the saved value when
     * the fragment is recreated.
     */
    private int selectedPosition = 1;
    private View rootView;
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotificationToggle;
    private ToggleButton ongoingNotificationToggle;
    /**
     * Told about lock screen changes made from the drawer, both when turning on and when
     * confirming off; it must be set through setLockScreenListener before the lock toggle is used.
     */
    private LockStateListener lockScreenListener;
    private ToggleButton temperatureToggle;
    private ToggleButton distanceToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton dailyNewsToggle;
    private TextView newsTextView;
    private LinearLayout dailyNewsLayout;
    private LinearLayout notifiLayout;
    private LinearLayout unitSettingsLayout;
    private TextView changeBgTextView;
    private ToggleButton autoChangeBgToggle;
    /**
     * Host activity kept from onCreate so that onDestroy can unregister the same receiver even if
     * getActivity is no longer usable.
     */
    private MainActivity hostActivity;
    // set while the lock screen toggle is changed from code, so its listener skips one change
    private boolean ignoreToggleChanges = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private String lockSource;
    private NotificationChecker notificationChecker;
    /**
     * Registered in onCreate for the app's own unlock broadcast; it copies the stored lock screen
     * and daily notification flags back onto their toggles and sets ignoreToggleChanges first, so
     * the lock toggle's listener skips that one programmatic change, and clears it afterwards in
     * case the state did not change.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ignoreToggleChanges = true;
            lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ignoreToggleChanges = false;
        }
    };

    /**
     * Any LockStateListener can be plugged in here; the lock toggle and the confirm dialog report
     * their changes only to this one listener.
     */
    public void setLockScreenListener(LockStateListener listener) {
        this.lockScreenListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the flag around the batch of setChecked calls so that reloading the lock screen
        // state from storage is not taken as a user request and does not open the confirm dialog
        // or start the service again.
        ignoreToggleChanges = true;
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        // The daily news state lives in WeatherNewsPreferences, not PreferenceHelper, so it is
        // reloaded from there on each resume.
        dailyNewsToggle.setChecked(WeatherNewsPreferences.isWeatherNewsEnabled(getContext()));
        refreshAutoChangeBg();
        ignoreToggleChanges = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, because setupViews and the notification toggles ask it
        // whether notifications are enabled.
        notificationChecker = new NotificationChecker(getContext());
        learnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // The cast requires the host to be MainActivity; the same reference later serves
        // registerReceiver, setLockListener and unregisterReceiver.
        hostActivity = (MainActivity) getActivity();
        hostActivity.registerReceiver(unlockReceiver, new IntentFilter("com.rallafen.weather.forecast.weather.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; unregistering in onDestroy keeps the
        // receiver registered for the whole life of the fragment, including while its view is
        // gone.
        hostActivity.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        // All toggles are looked up and given listeners here, which must happen before onResume
        // calls setChecked on them.
        setupViews();
        // Registers this fragment with MainActivity as its lock state listener, so changes made
        // elsewhere reach onLockStateChanged and update the toggle.
        hostActivity.setLockListener(this);
        return rootView;
    }

    public void setupViews() {
        TextView tvVersion = rootView.findViewById(R.id.tv_version);
        // Fills the version label from the package's versionName; any lookup failure is swallowed
        // and the label keeps its layout text.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception ex) {
        }

        LinearLayout llNavigation = rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = rootView.findViewById(R.id.llHome);
        LinearLayout llShare = rootView.findViewById(R.id.llShare);
        LinearLayout llfeedback = rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = rootView.findViewById(R.id.llReportProblem);
        LinearLayout llRate = rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = rootView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadar = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWebsite = rootView.findViewById(R.id.ll_website);
        temperatureToggle = rootView.findViewById(R.id.tgTemperature);
        distanceToggle = rootView.findViewById(R.id.tgDistance);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        newsTextView = rootView.findViewById(R.id.tv_weather_news);
        dailyNewsLayout = rootView.findViewById(R.id.ll_daily_weather_news);
        // The weather news label and the daily news row start hidden here, and nothing in this
        // class shows them again.
        newsTextView.setVisibility(View.GONE);
        dailyNewsLayout.setVisibility(View.GONE);

        changeBgTextView = rootView.findViewById(R.id.tv_change_bg);
        // Selecting the TextView lets a marquee ellipsize scroll, since that only runs while the
        // view is selected.
        changeBgTextView.setSelected(true);
        dailyNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        autoChangeBgToggle = rootView.findViewById(R.id.tg_backround_by_weather);
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning on saves the flag and asks MainActivity to apply the background at once;
                // turning off goes through disableAutoChangeBg. The null check covers a change
                // arriving after the fragment has left its activity.
                if (isChecked) {
                    try {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity == null) {
                            return;
                        }


                        preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, mainActivity);
                        mainActivity.refreshAutoBackground();
                    } catch (Exception e) {
                    }
                }else{
                    disableAutoChangeBg();
                }
            }
        });


        notifiLayout = rootView.findViewById(R.id.ll_notifi);
        notifiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), NotificationSetting.class);
                getActivity().startActivity(i);
            }
        });

        unitSettingsLayout = rootView.findViewById(R.id.ll_unit_settings);
        unitSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed before SettingActivity starts; the key_resetting_unit extra
                // is passed to that activity with the intent.
                closeDrawer();
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                intent.putExtra("key_resetting_unit", true);
                getActivity().startActivity(intent);
            }
        });

        llWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The website path ends in the device's language code, so for a device set to
                // French the page opened ends in "/fr".
                String language = Locale.getDefault().getLanguage();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appsite.example/" + language));
                startActivity(browserIntent);
            }
        });

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llfeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        // In the pro build the remove-ads row is hidden, though its click listener stays attached.
        if (AppConfig.isProVersion) {
            llRemoveAds.setVisibility(View.GONE);
        }
        llWeatherRadar.setOnClickListener(this);

        // Reads the saved Settings object; when nothing is stored a fresh Settings with its
        // default field values is used instead.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        if (settings == null) {
            settings = new Settings();
        }

        // Boolean.parseBoolean yields false for a null or missing value, so with no KEY_REMEMBER
        // stored the toggles take their state from the Settings object and their listeners do not
        // save changes.
        final boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));


        // Daily notifications can only be tapped while the system allows this app's notifications.
        // The ongoing state set here is only provisional, because both branches below set it
        // again.
        if (notificationChecker.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // With remember on, each toggle reads its own stored key. String keys go through
        // parseBoolean, so "true" checks the toggle and anything else leaves it unchecked. Auto
        // background defaults to true when its key is missing.
        if (remember) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
            dailyNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            ongoingNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        } else {
            // Without remember, values come from the Settings object, and the auto background
            // toggle keeps its layout state.
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            distanceToggle.setChecked(settings.isDistanceKm);
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }


        // Listeners are attached only after the initial setChecked calls above, so loading the
        // stored state does not write it back or reschedule anything.
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }

                    // The ongoing notification shows the temperature, so its alarm is cancelled
                    // and scheduled again, which also restarts NotificationService, to redraw it
                    // in the new unit.
                    if (ongoingNotificationToggle.isChecked()) {
                        cancelNotifications();
                        scheduleNotifications();
                    }
                    AdConfig.temperatureUnitListener.onChanged();
                }
            }
        });

        distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (remember) {
                    // A tap differs from the stored value; a re-sync from it keeps the wind unit.
                    boolean tapped = isChecked != Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity()));
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }
                    // A tap sets the pages' wind unit, key_wind_speed_unit, to km/h or mph.
                    if (tapped) {
                        PreferenceHelper.saveIntSPR("key_wind_speed_unit", isChecked ? 0 : 1, getActivity());
                    }
                    AdConfig.distanceUnitListener.onChanged();
                }
            }
        });


        // Saving the 12 hour flag is followed by a widget refresh, because the widgets' collection
        // views show times. The ongoing notification is scheduled again only when it is on.
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
               public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {
                if (remember) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    AdConfig.timeFormatListener.onChanged();

                    refreshWidgets();

                    if (ongoingNotificationToggle.isChecked()) {
                        scheduleNotifications();
                    }
                }
            }
        });
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // A change made from code clears the flag and is dropped, so exactly one change is
                // ignored per set; the flag must therefore be set only right before a setChecked
                // call that really changes the state.
                if (ignoreToggleChanges) {
                    ignoreToggleChanges = false;
                    return;
                }

                // Unchecking does not save anything here. confirmStopLockScreen either stops the
                // service and saves false, or sets the toggle back to checked.
                if (!isChecked) {// turning the lock screen off asks for confirmation
                    confirmStopLockScreen();
                } else {// turning it on needs the permission first
                    // Turning on without the needed permission only opens the permission request;
                    // the toggle stays checked visually while KEY_LOCK_SCREEN keeps its old value.
                    if (WeatherUtils.hasOverlayPermission(getActivity())) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        lockScreenListener.onLockStateChanged(true, "LOCK_SETTINGS");
                        startLockScreenService();
                    } else {
                        WeatherUtils.requestOverlayPermission(getActivity());
                    }
                }
            }
        });

        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The change is saved only while notifications are allowed; otherwise a toast asks
                // the user to enable them and the toggle keeps its new visual state without saving
                // it.
                if (notificationChecker.areNotificationsEnabled()) {
                    if (isChecked) {
                        // scheduleDailyNews cancels the three alarms before setting them again, so
                        // turning this on twice never leaves duplicate alarms.
                        scheduleDailyNews();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                    } else {
                        cancelDailyNews();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (notificationChecker.areNotificationsEnabled()) {
                    if (isChecked) {
                        // The stored key is written with saveBooleanSPR here, while setupViews
                        // reads KEY_NOTIFICATION_ONGOING through getStringKey when remember is on.
                        scheduleNotifications();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelNotifications();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The lambda sends every change to onDailyNewsToggled, including the ones that method and
        // the dialog make themselves.
        dailyNewsToggle.setOnCheckedChangeListener((button, isChecked) -> onDailyNewsToggled(button, isChecked));
    }

    private void onDailyNewsToggled(CompoundButton button, boolean isChecked) {
        // Turning on acts only if news is not already enabled. It saves the flag, then asks
        // MainActivity for its overlay permission dialog.
        if (isChecked) {
            if (!WeatherNewsPreferences.isWeatherNewsEnabled(getContext())) {
                WeatherNewsPreferences.setWeatherNewsEnabled(getContext(), true);
                ((MainActivity) getContext()).showOverlayPermissionDialog(false);
            }
        } else {
            // Turning off while news is enabled takes one of two paths. When MainActivity has
            // flagged openSettingsRequested, news is disabled at once and the flag is cleared, so
            // this shortcut works once. Otherwise the user has to confirm through a dialog.
            if (WeatherNewsPreferences.isWeatherNewsEnabled(getContext())) {
                if (((MainActivity) getContext()).openSettingsRequested) {
                    WeatherNewsPreferences.setWeatherNewsEnabled(getContext(), false);
                    dailyNewsToggle.setChecked(false);
                    ((MainActivity) getContext()).openSettingsRequested = false;
                } else {
                    showTurnOffNewsDialog();
                }
            }
        }
    }

    public void showTurnOffNewsDialog() {
        // The toggle is set back to checked before asking. That re-enters onDailyNewsToggled with
        // true, which does nothing because news is still enabled, so the toggle shows on until the
        // user confirms turning it off.
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> onWeatherNewsTurnOff(dialog, which))
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    /**
     * Callback given to the turn-off dialog. Disabling the preference first makes the following
     * setChecked(false) pass through onDailyNewsToggled without showing the dialog again.
     */
    private void onWeatherNewsTurnOff(MaterialDialog dialog, DialogAction which) {
        WeatherNewsPreferences.setWeatherNewsEnabled(getContext(), false);
        dailyNewsToggle.setChecked(false);
    }


    /**
     * Shows a confirmation toast, starts ServiceLockScreen, and enables LocationSettings when it
     * reports disabled.
     */
    private void startLockScreenService() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), LockScreen.class);
        getActivity().startService(intent);
        if (!LocationSettings.getInstance().isLockScreenEnabled(getContext())) {
            LocationSettings.getInstance().enableLockScreen(getContext());
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Turn off stops the service, saves
     * false and notifies lockScreenListener. Keep sets the flag and checks the toggle again, and
     * the listener then drops that change.
     */
    private void confirmStopLockScreen() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage(R.string.txt_off_lock_screen);
        alertDialogBuilder.setPositiveButton(getString(R.string.txt_turn_off),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        getActivity().stopService(new Intent(getActivity(), LockScreen.class));
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                        lockScreenListener.onLockStateChanged(false, "LOCK_SETTINGS");
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ignoreToggleChanges = true;
                lockScreenToggle.setChecked(true);
            }
        });

        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * Saves false, then reads the key back with a default of true to set the toggle, which makes
     * the toggle match what was stored; setting an unchanged state does not fire the listener
     * again.
     */
    private void disableAutoChangeBg() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, getActivity());
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        ((MainActivity) getActivity()).refreshAutoBackground();
    }

    /**
     * Does nothing until setUp has stored the static DrawerLayout.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Redraws every widget of the four providers, so each picks up settings such as the time
     * format.
     */
    private void refreshWidgets() {
        WeatherUtils.updateWidgets(getContext());
    }

    @Override
    public void onClick(View view) {
        // Most rows close the drawer before acting. Home and Location also go through selectItem,
        // with position 1 for Home and 0 for Location.
        switch (view.getId()) {
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llShare:
                closeDrawer();
                AppShareHelper.shareApp(getActivity());
                break;
            case R.id.llfeedback: {
                closeDrawer();
                // The feedback subject is the feedback subject string, then " bggraph", then the
                // version_code string; the report row builds its subject the same way from a
                // different string.
                String mSub = getString(R.string.feedback_mail_sub_str) + " bggraph" + getString(R.string.version_code);
                String mHint = getString(R.string.feedback_hint_str);
                ExitGuard.sendFeedback(getContext(), AdConfig.feedbackEmail, mSub, mHint);
                break;
            }
            case R.id.llReportProblem:
                closeDrawer();
                String mSub = getString(R.string.report_incorrect_st) + " bggraph" + getString(R.string.version_code);
                String mHint = getString(R.string.report_hint_str);
                ExitGuard.sendFeedback(getContext(), AdConfig.feedbackEmail, mSub, mHint);
                break;
            case R.id.llRate:
                closeDrawer();
                AppShareHelper.rateApp(getContext());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppShareHelper.openOtherApp(getContext());
                break;
            case R.id.llLocation:
                closeDrawer();
                // Locking the drawer closed keeps it from being swiped open while the screen for
                // position 0 is shown; nothing in this class unlocks it again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llRemoveAds:
                closeDrawer();
                showGetProDialog();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar opens only when the context is MainActivity; any other host ignores
                // the tap.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
        }
    }

    /**
     * Both the OK and No thanks callbacks set GET_PRO_APP_VERSION_DISABLE. OK also opens the
     * developer page. Later has no callback and leaves the flag unset.
     */
    public void showGetProDialog() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.lbl_get_pro_version_title)
                .neutralText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        AppShareHelper.openDeveloperPage(getContext());
                    }
                })
                .negativeText(getString(R.string.lbl_no_thanks))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    }
                })
                .build().show();
    }


    /**
     * Stores the drawer view and layout in the static fields and builds the toolbar toggle. Both
     * drawer callbacks check isAdded, because they can arrive after this fragment has left its
     * activity, when getActivity would be null.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        NavigationDrawerFragment.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The learned flag is written once, on the first opening, so later openings skip
                // the preferences write.
                if (!learnedDrawer) {
                    learnedDrawer = true;
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sharedPreferences.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Posting defers syncState until the layout has run, when the drawer's open or closed
        // state is known; the drawer icon is disabled before syncing.
        NavigationDrawerFragment.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });

    }

    /**
     * The host activity must implement NavigationDrawerCallbacks; otherwise attaching fails at
     * once with a ClassCastException that explains the requirement.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so selectItem stops sending positions to an activity that no longer
        // hosts this fragment.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first; it returns true only for its own home button, and
        // every other item goes to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Records the position and passes it to the host. closeDrawerFirst only decides whether the
     * drawer closes first, and the host is told only while the fragment is attached.
     */
    public void selectItem(int position, boolean closeDrawerFirst) {
        selectedPosition = position;
        if (drawerLayout != null && closeDrawerFirst) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onLockStateChanged(boolean isLockScreen, String source) {
        // Sets the flag, sets the toggle, then clears the flag. When the state really changes, the
        // listener clears the flag itself and returns, so the reset after it only matters when the
        // state was already the same.
        ignoreToggleChanges = true;
        lockScreenToggle.setChecked(isLockScreen);
        ignoreToggleChanges = false;
        this.lockSource = source;
    }

    @Override
    public void onDistanceUnitChanged() {
        super.onDistanceUnitChanged();
        // Resyncs the distance toggle from its stored string. setChecked fires the listener only
        // if the state differs, and the listener then saves that same value again, leaving the
        // wind unit as stored.
        distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
    }

    @Override
    public void onUnitsChanged() {
        super.onUnitsChanged();
        // Brings the temperature toggle back in line with the stored unit after the units were
        // changed elsewhere.
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * Runs NotificationService now and every half hour after, with request code 0 and the extra
     * pos set to "5". FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same intent
     * and code, so repeated calls keep one schedule.
     */
    private void scheduleNotifications() {
        Intent i = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        i.putExtra("pos", "5");
        PendingIntent pi = PendingIntent.getService(getActivity(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pi);

        // The service is also started directly so the notification appears at once rather than at
        // the first alarm.
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    /**
     * Builds a matching PendingIntent with the same component and request code 0 to cancel the
     * repeating alarm, then removes the posted notification with id 1122.
     */
    private void cancelNotifications() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        NotificationManagerCompat.from(getContext()).cancel(1122);
    }

    /**
     * Picks one random offset shared by the three daily alarms. nextInt(5) gives 0 to 4, so the
     * minute is 6 to 10, and nextInt(59) gives a second from 0 to 58. For example, minutes 3 and
     * seconds 40 give 06:09:40, 12:09:40 and 18:09:40.
     */
    private void scheduleDailyNews() {
        cancelDailyNews();
        int minutes = new Random().nextInt(5);
        int seconds = new Random().nextInt(59);
        scheduleAlarm(111, 6, 6 + minutes, seconds);
        scheduleAlarm(112, 12, 6 + minutes, seconds);
        scheduleAlarm(113, 18, 6 + minutes, seconds);
    }

    /**
     * Sets the trigger to today at the given time and repeats it daily. Each request code gets its
     * own PendingIntent, and the hour goes to AlarmService as HOUR_OF_DAY. A time that has already
     * passed today starts tomorrow, so it is not delivered at once.
     */
    private void scheduleAlarm(int requestCode, int hour, int minutes, int seconds) {
        Intent i = new Intent(getActivity(), AlarmService.class);
        i.putExtra("HOUR_OF_DAY", hour);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(getActivity(), requestCode, i, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    /**
     * Request codes 111, 112 and 113 must match scheduleDailyNews. The extra is left out because
     * PendingIntent matching ignores extras.
     */
    private void cancelDailyNews() {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(PendingIntent.getService(getActivity(), 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        am.cancel(PendingIntent.getService(getActivity(), 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        am.cancel(PendingIntent.getService(getActivity(), 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Implemented by the host activity and checked in onAttach; it receives the drawer position
     * chosen by selectItem.
     */
    public interface NavigationDrawerCallbacks {

        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Reloads the auto background toggle from storage, with true as the default. The listener is
     * detached first so the reload does not save the value or refresh the background, then a
     * listener with the same behaviour is attached again.
     */
    public void refreshAutoChangeBg() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        autoChangeBgToggle.setOnCheckedChangeListener(null);
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", context, true));
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // This listener, unlike the one in setupViews, has no null check on getActivity.
                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, getActivity());
                    ((MainActivity) getActivity()).refreshAutoBackground();
                } else {
                    disableAutoChangeBg();
                }
            }
        });
    }

}
