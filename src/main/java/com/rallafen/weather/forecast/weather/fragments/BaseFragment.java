/*
 * Shared base for the weather screens. It gives subclasses no-op network and settings-event
 * callbacks to override, and reads the unit and time-format flags from stored preferences. Between
 * onCreate and onDestroy it keeps the fragment registered with the three AdConfig listener
 * registries. The list screens override the event hooks to rebuild their adapters with fresh
 * flags.
 */
package com.rallafen.weather.forecast.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.rallafen.weather.forecast.weather.MainActivity;
import com.rallafen.weather.forecast.weather.base.BaseActivity;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.network.NetworkListener;
import com.rallafen.weather.forecast.weather.network.RequestType;
import com.rallafen.weather.forecast.weather.weather.AdConfig;
import com.rallafen.weather.forecast.weather.weather.WeatherPresenter;
import com.rallafen.weather.forecast.weather.weather.listeners.page.TemperatureUnitListener;
import com.rallafen.weather.forecast.weather.weather.listeners.screenevent.ScreenEventListener;
import com.rallafen.weather.forecast.weather.weather.listeners.screentime.ScreenTimeListener;

public class BaseFragment extends Fragment
        implements Response.ErrorListener, NetworkListener, TemperatureUnitListener, ScreenEventListener, ScreenTimeListener {

    /**
     * Set once, when the fragment object is constructed, to whatever MainActivity.getInstance()
     * returned at that moment.
     */
    public MainActivity mainActivity = MainActivity.getInstance();

    private WeatherPresenter presenter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new WeatherPresenter(this);

        // Registered here and removed in onDestroy; the registries hold this fragment until then,
        // so the two sets must stay paired.
        AdConfig.temperatureUnitListeners.register(this);
        AdConfig.screenEventListeners.register(this);
        AdConfig.screenTimeListeners.register(this);
    }

    @Override
    public void onDestroy() {
        // Each registry is unregistered before super.onDestroy runs the framework's own teardown.
        AdConfig.temperatureUnitListeners.unregister(this);
        AdConfig.screenEventListeners.unregister(this);
        AdConfig.screenTimeListeners.unregister(this);

        super.onDestroy();
    }

    @Override
    public Context getContext() {
        // Returns the activity tracked by BaseActivity, not the fragment's host. The preference
        // reads below, and the subclasses' casts to AppCompatActivity, all go through it.
        return BaseActivity.getCurrentActivity();
    }

    // Network
    @Override
    public void onSuccess(RequestType type, String response, String key) {
    }

    @Override
    public void onFailure(RequestType type, int code, String msg) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    // Settings
    public boolean is12HourFormat() {
        // Boolean.parseBoolean yields true only for the text "true" in any letter case. A null or
        // any other stored string reads as false, which here means 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public boolean isKmDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    // Events
    @Override
    public void onUnitsChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void onDistanceUnitChanged() {

    }

    @Override
    public void onSettingsChanged() {

    }

    /**
     * Concatenating with "" turns a null msg into the text "null" rather than passing null to
     * makeText.
     */
    public void showToast(String msg) {
        Toast.makeText(MainActivity.getInstance(), "" + msg, Toast.LENGTH_LONG).show();
    }
}
