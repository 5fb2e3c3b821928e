/*
 * The weather at one moment: the "currently" block of a forecast. Times are epoch seconds,
 * fractions (humidity, cloud cover, precipitation probability) are 0..1.
 */
package com.rallafen.weather.forecast.weather.models.weather;

import java.io.Serializable;

/**
 * DataHour extends this class, so each hourly entry has these same fields and getters.
 */
public class Currently implements Serializable {
    private long time;
    private String summary;
    private String icon;
    /**
     * Degrees F as sent; WeatherUtils.fahrenheitToCelsius converts, e.g. (50 - 32) * 5 / 9 gives
     * 10 C.
     */
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    /**
     * In hPa; hpaToMmHg gives round(1013 * 0.750062) = 760 for 1013.
     */
    private double pressure;
    /**
     * In mph; formatWindSpeed rounds after converting, e.g. 10 mph gives 16 km/h.
     */
    private double windSpeed;
    /**
     * Degrees the wind comes from; getWindDirection gives round(90 / 22.5) = 4, i.e. "E", for 90.
     */
    private double windBearing;
    private double cloudCover;
    /**
     * Kept as text, unlike the other numeric fields.
     */
    private String uvIndex;
    /**
     * In inches; inchToMm turns 0.1 into 2.54 mm.
     */
    private double precipIntensity;
    private double precipProbability;
    /**
     * Null or blank means no precipitation, as isNoPrecipType tests.
     */
    private String precipType;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public String getUvIndex() {
        return uvIndex;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }
}
