/*
 * The radar types offered in the drop menu: WeatherUnits' list, whose type names are the ones that
 * its overlay, label, unit and query mappings understand.
 */
package com.rallafen.weather.forecast.weather.radar;

import android.content.Context;

import com.rallafen.weather.forecast.weather.models.radar.RadarType;

import java.util.List;

public class RadarTypeRepository {

    public static List<RadarType> getRadarTypes(Context context) {
        return WeatherUnits.getRadarTypes(context);
    }
}
