/*
 * Holds the location for the radar screen and pushes display data to its RadarView. loadData first
 * works out the temperature and wind-speed units from stored settings and reports them through
 * onSettingsChanged, then reports the address through onAddressChanged. setView must be called
 * before loadData, since both callbacks go through getView().
 */
package com.rallafen.weather.forecast.weather.activities.radar;

import android.content.Context;

import com.rallafen.weather.forecast.weather.base.BasePresenter;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.AppSettings;
import com.rallafen.weather.forecast.weather.models.WindSpeed;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {
    private Context context;
    private AppSettings settings;

    private String address = "";
    private double latitude = 0.0;
    private double longitude = 0.0;
    private int count = 0;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";

    /**
     * The boxed Double arguments are unboxed into primitives, so a null would throw; RadarActivity
     * passes primitive doubles, so it never passes null.
     */
    RadarPresenter(Context context, String address, Double latitude, Double longitude) {
        this.context = context;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void clearView() {
        super.clearView();
    }

    void loadData() {
        loadSettings();
        pushAddress();
    }

    /**
     * A null address skips the callback, and any exception is logged instead of thrown.
     */
    private void pushAddress() {
        try {
            if (address != null)
                getView().onAddressChanged(address);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Temperature becomes "F" or "C"; wind speed comes from WIND_SPEED_UNIT, with
     * WindSpeed.Kmh.toString() as the default.
     */
    private void loadSettings() {
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        settings = new AppSettings(temperatureUnit, windSpeedUnit);

        if (getView() != null)
            getView().onSettingsChanged(settings);
    }
}
