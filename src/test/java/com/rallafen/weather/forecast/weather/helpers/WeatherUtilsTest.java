/*
 * Unit checks of the WeatherUtils conversions, wind compass names, condition icons and proxy
 * parameter encoding. They run under Robolectric so that icon and direction-name lookups work
 * against the app's context.
 */
package com.rallafen.weather.forecast.weather.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.ombre.forecast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void convertsTheForecastsUsUnits() {
        // 212 °F is water's boiling point (100 °C), and -40 is where both scales agree, so both
        // the slope and the offset of the formula are checked.
        assertEquals(100, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-40, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);
        assertEquals(16.09, WeatherUtils.mphToKmh(10), 0.01);
        assertEquals(4.47, WeatherUtils.mphToMps(10), 0.01);
        assertEquals(25.4, WeatherUtils.inchToMm(1), 1e-9);
        // 1013.25 hPa is one standard atmosphere, which is 760 mmHg and exactly 1 atm, hence the
        // zero tolerance on the atm check.
        assertEquals(760, WeatherUtils.hpaToMmHg(1013.25));
        assertEquals(1.0, WeatherUtils.hpaToAtm(1013.25), 0);
        // With 16 compass points each 22.5° wide, 200° falls in SSW (191.25° to 213.75°), and 355°
        // wraps round to N, whose sector spans 348.75° to 11.25°.
        assertEquals("SSW", WeatherUtils.getWindDirection(200, context));
        assertEquals("N", WeatherUtils.getWindDirection(355, context));
    }

    @Test
    public void iconFollowsTheConditionAndFallsBackForUnknownNames() {
        assertEquals(R.drawable.wx_rain, WeatherUtils.getWeatherIcon("rain"));
        assertEquals(R.drawable.wx_partly_cloudy_night, WeatherUtils.getWeatherIcon("partly-cloudy-night"));
        assertNotEquals(WeatherUtils.getWeatherIcon("clear-day"), WeatherUtils.getWeatherIcon("clear-night"));
        // An unknown condition name and a null one both get the fallback icon rather than an
        // exception.
        assertEquals(R.drawable.wx_unknown, WeatherUtils.getWeatherIcon("tornado"));
        assertEquals(R.drawable.wx_unknown, WeatherUtils.getWeatherIcon(null));
        assertEquals(R.drawable.notif_temp_cold, NotificationChecker.getCelsiusIcon(60 + 5));
        assertEquals(R.drawable.notif_temp_hot, NotificationChecker.getFahrenheitIcon(95));
    }

    @Test
    public void proxyParameterDecodesWithTheServersUrlDecoder() {
        String query = "version=1&type=2&request=https://api.forecast.io/forecast/TOH_KEY/21.0285,105.8542";
        String encoded = WeatherUtils.encodeParam(query);
        // The parameter must round-trip through the URL-safe Base64 decoder back to the exact
        // query text.
        assertEquals(query, new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8));
        // No '=' padding is emitted; the URL decoder accepts unpadded input, so the round trip
        // above still holds.
        assertEquals(-1, encoded.indexOf('='));
    }
}
