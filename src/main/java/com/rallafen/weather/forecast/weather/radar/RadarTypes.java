/*
 * Builds the fixed list of radar layers offered for selection. Each entry pairs a localized label
 * with the layer's enum name and with an inactive and an active icon.
 */
package com.rallafen.weather.forecast.weather.radar;

import android.content.Context;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class RadarTypes {

    /**
     * The constant names serve as the layers' identifiers through toString, so renaming a constant
     * changes the identifier stored in each RadarType.
     */
    enum RadarLayer {
        TEMPERATURE, APPARENT_TEMPERATURE, RADAR, PRECIPITATION_RATE, WIND_SPEED,
        WIND_GUST, DEW_POINT, UV_INDEX, SEA_LEVEL_PRESSURE, OZONE, EMOJI
    }

    /**
     * Returns a new list of eleven entries on every call, in the enum's order. The context must be
     * non-null, because each label is read through it.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> lists = new ArrayList<>();
        lists.add(new RadarType(context.getString(R.string.lbl_temperature), RadarLayer.TEMPERATURE.toString(),
                R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        lists.add(new RadarType(context.getString(R.string.lbl_fell_live), RadarLayer.APPARENT_TEMPERATURE.toString(),
                R.drawable.ic_fell_like, R.drawable.ic_fell_like_active));
        lists.add(new RadarType(context.getString(R.string.lbl_radar), RadarLayer.RADAR.toString(),
                R.drawable.ic_rain, R.drawable.ic_rain_active));
        // RADAR and PRECIPITATION_RATE share the rain icons and differ only in label and
        // identifier.
        lists.add(new RadarType(context.getString(R.string.lbl_forecast), RadarLayer.PRECIPITATION_RATE.toString(),
                R.drawable.ic_rain, R.drawable.ic_rain_active));
        lists.add(new RadarType(context.getString(R.string.lbl_wind_speed), RadarLayer.WIND_SPEED.toString(),
                R.drawable.ic_wind, R.drawable.ic_wind_active));
        lists.add(new RadarType(context.getString(R.string.lbl_wind_gust), RadarLayer.WIND_GUST.toString(),
                R.drawable.ic_wind_gusts, R.drawable.ic_wind_gusts_active));
        lists.add(new RadarType(context.getString(R.string.lbl_dew_point), RadarLayer.DEW_POINT.toString(),
                R.drawable.ic_swell, R.drawable.ic_swell_active));
        lists.add(new RadarType(context.getString(R.string.lbl_index_uv), RadarLayer.UV_INDEX.toString(),
                R.drawable.ic_uv_index, R.drawable.ic_uv_index_active));
        lists.add(new RadarType(context.getString(R.string.lbl_msl_pressure), RadarLayer.SEA_LEVEL_PRESSURE.toString(),
                R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        // The regex removes every colon from the ozone label, e.g. "Ozone:" becomes "Ozone".
        lists.add(new RadarType(context.getString(R.string.lbl_ozone).replaceAll("\\:", ""), RadarLayer.OZONE.toString(),
                R.drawable.ic_ozone, R.drawable.ic_ozone_active));
        lists.add(new RadarType(context.getString(R.string.lbl_emoji), RadarLayer.EMOJI.toString(),
                R.drawable.ic_low_cloud, R.drawable.ic_low_cloud_active));
        return lists;
    }
}
