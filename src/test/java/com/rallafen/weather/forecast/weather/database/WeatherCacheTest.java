/*
 * Checks how ApplicationModules keeps forecasts: one per place under a "lat,lng" key along with
 * its save time, and hourly forecasts under a day's time in seconds, which
 * clearOldDataOfHourlyWeather prunes. Both tests parse the same FORECAST JSON with GsonHelper and
 * change only its save time.
 */
package com.rallafen.weather.forecast.weather.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rallafen.weather.forecast.weather.helpers.GsonHelper;
import com.rallafen.weather.forecast.weather.helpers.WeatherUtils;
import com.rallafen.weather.forecast.weather.models.weather.WeatherEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherCacheTest {
    /**
     * A small forecast with every part the checks read: the offset in hours, the current
     * conditions, two hourly entries and one day, with times in Unix seconds.
     */
    private static final String FORECAST = "{\"latitude\":21.0285,\"longitude\":105.8542,"
            + "\"timezone\":\"Asia/Ho_Chi_Minh\",\"offset\":7,"
            + "\"currently\":{\"time\":1700000000,\"summary\":\"Rain\",\"icon\":\"rain\",\"temperature\":77.5,\"uvIndex\":3},"
            + "\"hourly\":{\"data\":[{\"time\":1700000000,\"temperature\":77.5},{\"time\":1700003600,\"temperature\":76}]},"
            + "\"daily\":{\"data\":[{\"time\":1699981200,\"temperatureMin\":70,\"temperatureMax\":86}]}}";
    /**
     * The age from which a stored forecast is fetched again.
     */
    private static final long HALF_HOUR = 30 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ApplicationModules modules = ApplicationModules.getInstance();

    /**
     * Builds a new entity on each call, so each save carries its own time.
     */
    private WeatherEntity forecastSavedAt(long time) {
        WeatherEntity entity = GsonHelper.fromJson(FORECAST, WeatherEntity.class);
        entity.setUpdatedTime(time);
        return entity;
    }

    @Test
    public void forecastIsKeptUnderItsPlaceKeyWithItsSaveTime() {
        String key = WeatherUtils.buildLocationKey(21.0285, 105.8542);
        // The key is the two coordinates joined by a comma, exactly as given.
        assertEquals("21.0285,105.8542", key);
        long now = System.currentTimeMillis();

        modules.saveWeatherData(context, key, forecastSavedAt(now));
        WeatherEntity fresh = modules.getWeatherData(context, key);
        assertEquals("Asia/Ho_Chi_Minh", fresh.getTimezone());
        assertEquals(7f, Float.parseFloat(fresh.getOffset()), 0);
        // The numeric uvIndex 3 reads back as the string "3".
        assertEquals("3", fresh.getCurrently().getUvIndex());
        assertEquals(2, fresh.getHourly().getData().size());
        assertEquals(86, fresh.getDaily().getData().get(0).getTemperatureMax(), 0);
        // The save time is kept, so a copy saved now is less than half an hour old.
        assertTrue(System.currentTimeMillis() - fresh.getUpdatedTime() < HALF_HOUR);

        // The widgets and the home page refetch once the saved copy is 30 minutes old.
        modules.saveWeatherData(context, key, forecastSavedAt(now - HALF_HOUR));
        // A copy backdated 30 minutes reads back at least that old.
        assertTrue(System.currentTimeMillis() - modules.getWeatherData(context, key).getUpdatedTime() >= HALF_HOUR);
        // A place with nothing stored gives null.
        assertNull(modules.getWeatherData(context, WeatherUtils.buildLocationKey(48.8566, 2.3522)));
    }

    @Test
    public void clearingOldHourlyDataKeepsOnlyDaysThatHaveNotEnded() {
        // Hourly keys are in seconds, not milliseconds.
        long nowSeconds = System.currentTimeMillis() / 1000;
        long twoDaysAgo = nowSeconds - 2 * 24 * 3600;
        // The save time of 0 plays no part here; only the day in the key decides.
        modules.saveHourlyWeatherData(context, String.valueOf(twoDaysAgo), forecastSavedAt(0));
        modules.saveHourlyWeatherData(context, String.valueOf(nowSeconds), forecastSavedAt(0));

        // Drops the entries whose day has ended.
        modules.clearOldDataOfHourlyWeather(context);

        assertNull(modules.getHourlyWeatherData(context, twoDaysAgo));
        // Today's entry stays because its day has not ended.
        assertNotNull(modules.getHourlyWeatherData(context, nowSeconds));
    }
}
