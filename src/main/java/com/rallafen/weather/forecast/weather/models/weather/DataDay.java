/*
 * One entry of the daily block. Times (day start, sunrise, sunset) are epoch seconds.
 */
package com.rallafen.weather.forecast.weather.models.weather;

import java.io.Serializable;

public class DataDay implements Serializable {
    /**
     * Start of the day in epoch seconds; formatDay and getDateText multiply by 1000 before
     * formatting in the place's time zone.
     */
    private long time;
    private String icon;
    /**
     * Degrees F, like temperatureMax; the block has an apparent maximum only, no apparent minimum.
     */
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    /**
     * Epoch seconds, like sunsetTime, so formatTime needs the value times 1000L.
     */
    private long sunriseTime;
    private long sunsetTime;
    private double dewPoint;
    private double humidity;
    /**
     * In hPa; hpaToAtm rounds to two places, e.g. 1000 gives round(98.69) / 100 = 0.99.
     */
    private double pressure;
    /**
     * In mph; mphToMps turns 10 into 4.4704, which formatWindSpeed shows as 4.
     */
    private double windSpeed;
    /**
     * Degrees; getWindDirectionShort gives round(100 / 45) = 2, doubled to index 4, "E", for 100.
     */
    private double windBearing;
    private double cloudCover;
    /**
     * Text, not a number.
     */
    private String uvIndex;
    private double precipIntensity;
    private double precipProbability;
    /**
     * getPrecipTypeName capitalises the first letter, e.g. "snow" gives "Snow"; null or blank
     * gives an empty text.
     */
    private String precipType;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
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
