/*
 * Translates a radar parameter name into an API name, a unit symbol, a query-string fragment or a
 * localized label. The unit-dependent methods read "WIND_SPEED_UNIT", "PRESSURE_UNIT" and
 * "PRECIPITATION_UNIT" from shared preferences on every call, and temperature uses
 * WeatherUtils.isFahrenheit, so their results follow the current settings. Names are compared
 * without regard to case against the Parameter constant names, which getRadarTypes stores as each
 * entry's identifier.
 */
package com.rallafen.weather.forecast.weather.radar;

import android.content.Context;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.Precipitation;
import com.rallafen.weather.forecast.weather.models.Pressure;
import com.rallafen.weather.forecast.weather.models.WindSpeed;
import com.rallafen.weather.forecast.weather.models.radar.RadarType;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class WeatherUnits {

    /**
     * The constant names double as parameter identifiers, e.g. "RAIN", and all the matching below
     * is done against them.
     */
    public enum Parameter {WIND, RAIN, TEMPERATURE, CLOUDS, HUMIDITY, PRESSURE, WAVES, CURRENTS}

    /**
     * Public and not final, so any code can change the fallback that toApiName returns.
     */
    public static String defaultParameter = Parameter.WIND.toString();

    public static String toApiName(String name) {
        if (name == null) {
            return "";
        }
        // Every parameter matches regardless of case.
        if (name.equalsIgnoreCase(Parameter.WIND.toString())) {
            return "wind";
        } else if (name.equalsIgnoreCase(Parameter.RAIN.toString())) {
            return "rain";
        } else if (name.equalsIgnoreCase(Parameter.TEMPERATURE.toString())) {
            return "temp";
        } else if (name.equalsIgnoreCase(Parameter.CLOUDS.toString())) {
            return "clouds";
        } else if (name.equalsIgnoreCase(Parameter.HUMIDITY.toString())) {
            return "rh";
        } else if (name.equalsIgnoreCase(Parameter.PRESSURE.toString())) {
            return "pressure";
        } else if (name.equalsIgnoreCase(Parameter.WAVES.toString())) {
            return "waves";
        } else if (name.equalsIgnoreCase(Parameter.CURRENTS.toString())) {
            return "currents";
        }
        // A name that matches nothing returns defaultParameter unchanged, initially "WIND" in
        // upper case, not the lower-case "wind" above.
        return defaultParameter;
    }

    public static String getUnitSymbol(Context context, String name) {
        if (context == null || name == null) {
            return "";
        }
        if (name.equalsIgnoreCase(Parameter.TEMPERATURE.toString())) {
            if (WeatherUtils.isFahrenheit(context)) {
                return "°F";
            }
            return "°C";
        } else if (name.equalsIgnoreCase(Parameter.WIND.toString()) || name.equalsIgnoreCase(Parameter.CURRENTS.toString())) {
            // Each branch reads the preference again. With nothing stored, the defaults are km/h
            // for wind, mmHg for pressure and mm for rain.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "mph";
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Ms.toString())) {
                return "m/s";
            }
            return "km/h";
        } else if (name.equalsIgnoreCase(Parameter.PRESSURE.toString())) {
            // "hPa" is returned only when the stored pressure unit matches none of inHg, mmHg and
            // mbar.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString())
                    .equalsIgnoreCase(Pressure.inHg.toString())) {
                return "inHg";
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString())
                    .equalsIgnoreCase(Pressure.mmHg.toString())) {
                return "mmHg";
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString())
                    .equalsIgnoreCase(Pressure.mbar.toString())) {
                return "mBar";
            }
            return "hPa";
        } else if (name.equalsIgnoreCase(Parameter.CLOUDS.toString())) {
            // Clouds and waves have no unit setting of their own and follow the wind unit,
            // switching to inches or feet only when it is mph. Example: with wind set to m/s they
            // still give "mm" and "m".
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "in";
            }
            return "mm";
        } else if (name.equalsIgnoreCase(Parameter.RAIN.toString())) {
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())
                    .equalsIgnoreCase(Precipitation.in.toString())) {
                return "in";
            }
            return "mm";
        } else if (name.equalsIgnoreCase(Parameter.WAVES.toString())) {
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "ft";
            }
            return "m";
        }
        // Humidity and unknown names get no symbol.
        return "";
    }

    public static String buildQueryParam(Context context, String name) {
        if (context == null || name == null) {
            return "";
        }
        // Every result starts with "&" so it can be appended to an existing query; HUMIDITY or an
        // unknown name returns just "&". Example: PRESSURE with inHg stored gives
        // "&metricPressure=inHg".
        StringBuilder param = new StringBuilder("&");
        // The blocks are separate ifs, but the constant names are distinct, so at most one block
        // adds text for any given name.
        if (name.equalsIgnoreCase(Parameter.TEMPERATURE.toString())) {
            param.append("metric=");
            if (WeatherUtils.isFahrenheit(context)) {
                param.append("F");
            } else {
                param.append("C");
            }
        }
        // Currents use the wind speed setting here, as they do in getUnitSymbol.
        if (name.equalsIgnoreCase(Parameter.WIND.toString()) || name.equalsIgnoreCase(Parameter.CURRENTS.toString())) {
            param.append("metricWind=");
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                param.append("mph");
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Ms.toString())) {
                param.append("ms");
            } else {
                param.append("kmh");
            }
        }
        if (name.equalsIgnoreCase(Parameter.PRESSURE.toString())) {
            param.append("metricPressure=");
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString())
                    .equalsIgnoreCase(Pressure.inHg.toString())) {
                param.append("inHg");
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString())
                    .equalsIgnoreCase(Pressure.mmHg.toString())) {
                param.append("mmHg");
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString())
                    .equalsIgnoreCase(Pressure.mbar.toString())) {
                param.append("mBar");
            } else {
                param.append("hPa");
            }
        }
        // As in getUnitSymbol, clouds follow the wind unit and switch to inches only for mph.
        if (name.equalsIgnoreCase(Parameter.CLOUDS.toString())) {
            param.append("metricClouds=");
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                param.append("in");
            } else {
                param.append("mm");
            }
        }
        if (name.equalsIgnoreCase(Parameter.RAIN.toString())) {
            param.append("metricRain=");
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())
                    .equalsIgnoreCase(Precipitation.in.toString())) {
                param.append("in");
            } else {
                param.append("mm");
            }
        }
        if (name.equalsIgnoreCase(Parameter.WAVES.toString())) {
            param.append("metricWaves=");
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Mph.toString())) {
                param.append("ft");
            } else {
                param.append("m");
            }
        }

        // trim has no effect here, since the built text never has outer whitespace.
        return param.toString().trim();
    }

    /**
     * Eight entries in Parameter order, each with the constant name as its identifier. Colons are
     * stripped from the wind and humidity strings so the labels read cleanly.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> lists = new ArrayList<>();
        lists.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:", ""), Parameter.WIND.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        lists.add(new RadarType(context.getString(R.string.lbl_rain_snow), Parameter.RAIN.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        lists.add(new RadarType(context.getString(R.string.settings_temperature), Parameter.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        lists.add(new RadarType(context.getString(R.string.lbl_clouds), Parameter.CLOUDS.toString(), R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));
        lists.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:", ""), Parameter.HUMIDITY.toString(), R.drawable.ic_humidity, R.drawable.ic_humidity_active));
        lists.add(new RadarType(context.getString(R.string.lbl_pressure), Parameter.PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        lists.add(new RadarType(context.getString(R.string.lbl_waves), Parameter.WAVES.toString(), R.drawable.ic_waves, R.drawable.ic_waves_active));
        lists.add(new RadarType(context.getString(R.string.lbl_currents), Parameter.CURRENTS.toString(), R.drawable.ic_currents, R.drawable.ic_currents_active));
        return lists;
    }

    /**
     * Returns the same label text that getRadarTypes uses for a matching name, or "" for null
     * input or an unknown name.
     */
    public static String getRadarLabel(Context context, String name) {
        if (context == null || name == null) {
            return "";
        }
        // Labels must stay in step with getRadarTypes.
        if (name.equalsIgnoreCase(Parameter.WIND.toString())) {
            return context.getString(R.string.wind).replaceAll("\\:", "");
        } else if (name.equalsIgnoreCase(Parameter.RAIN.toString())) {
            return context.getString(R.string.lbl_rain_snow);
        } else if (name.equalsIgnoreCase(Parameter.TEMPERATURE.toString())) {
            return context.getString(R.string.settings_temperature);
        } else if (name.equalsIgnoreCase(Parameter.CLOUDS.toString())) {
            return context.getString(R.string.lbl_clouds);
        } else if (name.equalsIgnoreCase(Parameter.HUMIDITY.toString())) {
            return context.getString(R.string.details_weather_humidity).replaceAll("\\:", "");
        } else if (name.equalsIgnoreCase(Parameter.PRESSURE.toString())) {
            return context.getString(R.string.lbl_pressure);
        } else if (name.equalsIgnoreCase(Parameter.WAVES.toString())) {
            return context.getString(R.string.lbl_waves);
        } else if (name.equalsIgnoreCase(Parameter.CURRENTS.toString())) {
            return context.getString(R.string.lbl_currents);
        }
        return "";
    }
}
