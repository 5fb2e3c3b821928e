/*
 * Units and formats screen, and the app's launcher entry. It writes the unit and format keys that
 * the pages, widgets and notifications read, with KEY_REMEMBER and KEY_SETTINGS, which the
 * drawer's toggles need. A first run passes through it; later launches and widget taps go straight
 * on to MainActivity, with the widget's place. Opened from the drawer (key_resetting_unit), it
 * tells the open pages about the change and closes.
 */
package com.rallafen.weather.forecast.weather.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.MainActivity;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.Settings;
import com.rallafen.weather.forecast.weather.service.NotificationService;
import com.rallafen.weather.forecast.weather.weather.AdConfig;

public class SettingActivity extends AppCompatActivity {
    private final PreferenceHelper preferenceHelper = new PreferenceHelper();
    private ToggleButton fahrenheitToggle, kmToggle, timeFormatToggle;
    private Spinner windSpinner, pressureSpinner, precipitationSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean resetting = getIntent().getBooleanExtra("key_resetting_unit", false);
        if (!resetting && Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this))) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_setting);
        fahrenheitToggle = toggle(R.id.tg_setting_fahrenheit, "KEY_FAHRENHEIT_TEMPERATURE");
        kmToggle = toggle(R.id.tg_setting_km, "KEY_KM_DISTANCE");
        // km until chosen otherwise, as the wind unit below starts at km/h
        kmToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_KM_DISTANCE", this, true));
        timeFormatToggle = toggle(R.id.tg_setting_time_12h, "KEY_FORMAT_TIME_12H");
        // Unit lists in the order of the indexes the pages read: wind 0 km/h, 1 mph, 2 m/s;
        // pressure 0 mmHg, 1 hPa, 2 atm, 3 mbar; precipitation 0 mm, 1 in.
        windSpinner = unitSpinner(R.id.sp_setting_wind, "key_wind_speed_unit", 0,
                R.string.distance_km, R.string.MPH, R.string.distance_mpers);
        pressureSpinner = unitSpinner(R.id.sp_setting_pressure, "key_pressure_unit", 1,
                R.string.mmhg_str, R.string.hpa_str, R.string.atm_str, R.string.mbar_str);
        precipitationSpinner = unitSpinner(R.id.sp_setting_precipitation, "key_precipitation_unit", 0,
                R.string.mm_str, R.string.inch_str);
        findViewById(R.id.btn_setting_done).setOnClickListener(v -> {
            saveSettings();
            if (resetting) {
                finish();
            } else {
                openMain();
            }
        });
    }

    private ToggleButton toggle(int id, String key) {
        ToggleButton toggle = findViewById(id);
        toggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey(key, this)));
        return toggle;
    }

    private Spinner unitSpinner(int id, String key, int defaultIndex, int... names) {
        String[] labels = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            labels[i] = getString(names[i]);
        }
        Spinner spinner = findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.min(PreferenceHelper.getIntSPR(key, this, defaultIndex), names.length - 1));
        return spinner;
    }

    /**
     * Writes the choices, then redraws the widgets, the ongoing notification and the open pages.
     */
    private void saveSettings() {
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheitToggle.isChecked()), this);
        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", String.valueOf(kmToggle.isChecked()), this);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(timeFormatToggle.isChecked()), this);
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", windSpinner.getSelectedItemPosition(), this);
        PreferenceHelper.saveIntSPR("key_pressure_unit", pressureSpinner.getSelectedItemPosition(), this);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", precipitationSpinner.getSelectedItemPosition(), this);
        Settings settings = new Settings();
        settings.isTemperatureF = fahrenheitToggle.isChecked();
        settings.isDistanceKm = kmToggle.isChecked();
        settings.isTimeFormat12 = timeFormatToggle.isChecked();
        settings.isDailyNotification = preferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", this);
        settings.isOngoingNotification = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        settings.isLockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", this);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", this);

        WeatherUtils.updateWidgets(this);
        if (settings.isOngoingNotification) {
            startService(new Intent(this, NotificationService.class));
        }
        AdConfig.temperatureUnitListener.onChanged();
        AdConfig.distanceUnitListener.onChanged();
        AdConfig.timeFormatListener.onChanged();
    }

    /**
     * Hands on to the main screen; a widget's place goes with it, so the pager opens on that place.
     */
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        String widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        if (widgetLocation != null) {
            intent.putExtra("KEY_LOCATION_WIDGET", widgetLocation);
            intent.putExtra("KEY_HAS_WIDGET", true);
        }
        startActivity(intent);
        finish();
    }
}
