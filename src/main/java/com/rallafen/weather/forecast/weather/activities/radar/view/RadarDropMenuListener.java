/*
 * Receives the radar type tapped in the drop menu's grid.
 */
package com.rallafen.weather.forecast.weather.activities.radar.view;

import com.rallafen.weather.forecast.weather.models.radar.RadarType;

public interface RadarDropMenuListener {
    void onRadarTypeSelected(RadarType radarType);
}
