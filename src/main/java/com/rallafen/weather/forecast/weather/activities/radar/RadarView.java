/*
 * What RadarPresenter and the radar-type drop menu report to the radar screen: the chosen overlay
 * type, the address title and the unit settings.
 */
package com.rallafen.weather.forecast.weather.activities.radar;

import com.rallafen.weather.forecast.weather.base.MvpView;
import com.rallafen.weather.forecast.weather.models.AppSettings;
import com.rallafen.weather.forecast.weather.models.radar.RadarType;

public interface RadarView extends MvpView {
    void onRadarTypeSelected(RadarType radarType);

    void onAddressChanged(String address);

    void onSettingsChanged(AppSettings settings);
}
