/*
 * Checks the radar screen under Robolectric, which records started activities instead of launching
 * them, so the test starts each requested screen itself through Phone and delivers results back by
 * hand. The first test saves Paris as a place with current location off and opens the radar from
 * the drawer. It then drives the WebViewClient callbacks, the type menu and the back button, and
 * finally opens the radar again from the page's preview. The second test checks WeatherUnits: type
 * names to overlay names, labels, and unit symbols and query parameters that follow the saved unit
 * preferences.
 */
package com.rallafen.weather.forecast.weather.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ombre.forecast.R;
import com.rallafen.weather.forecast.weather.MainActivity;
import com.rallafen.weather.forecast.weather.Phone;
import com.rallafen.weather.forecast.weather.database.Preference;
import com.rallafen.weather.forecast.weather.database.PreferenceHelper;
import com.rallafen.weather.forecast.weather.models.location.Address;
import com.rallafen.weather.forecast.weather.models.location.Geometry;
import com.rallafen.weather.forecast.weather.models.location.Location;
import com.rallafen.weather.forecast.weather.weather.AdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The radar screen from the drawer and the page, and the radar's type mappings. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    private final Context context = Phone.app();

    /** The radar screen that MainActivity asked for, with request 888. */
    private static IntentForResult radarRequest() {
        IntentForResult request;
        // The empty loop body discards requests with other codes; the method returns the first
        // request with code 888, or null once the queue runs out.
        while ((request = shadowOf(Phone.app()).getNextStartedActivityForResult()) != null && request.requestCode != 888) {
        }
        return request;
    }

    @Test
    public void radarOpensForThePlaceSwitchesTheOverlayByScriptAndReturnsThePlace() throws Exception {
        // The page for Paris gets its weather from the local server started here.
        Phone.startServer();
        Address paris = new Address("Paris,France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addAddress(context, paris);
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, context);
        // Done on the launched screen leads on to MainActivity, which the next call collects.
        Phone.launch().findViewById(R.id.btn_setting_done).performClick();
        MainActivity main = (MainActivity) Phone.nextActivity();
        // Waits up to 30 s for Paris to appear in the page text; the result is not asserted.
        Phone.runUntil(() -> Phone.texts(main.getWindow().getDecorView()).contains("Paris"), 30000);

        main.findViewById(R.id.navigation_drawer).findViewById(R.id.llWeatherRadar).performClick();
        IntentForResult request = radarRequest();
        // Starts the radar screen from the recorded intent, because Robolectric only records it.
        Activity radar = Phone.start(request.intent);
        WebView web = radar.findViewById(R.id.web_view_radar);
        // The first load carries Paris's coordinates, the wind overlay, and the kmh wind unit that
        // default settings give, as the second test shows.
        assertEquals("http://maps.forecast.example/en/radar-mobile?lat=48.8566&lng=2.3522&overlay=wind&metricWind=kmh",
                shadowOf(web).getLastLoadedUrl());
        assertEquals("Paris,France", ((TextView) radar.findViewById(R.id.tv_address_radar)).getText().toString());
        assertEquals("Wind", ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString());
        // the radar's banner is the shared one that the pages show
        assertSame(radar.findViewById(R.id.ll_ads_radar), AdConfig.mainBanner.getParent());

        // the page shows once loaded, and again after a second start that times out
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "", null);
        // A page start hides the map until the page finishes.
        assertEquals(View.INVISIBLE, web.getVisibility());
        // a type menu opened while the map loads is drawn above the loading overlay
        radar.findViewById(R.id.iv_drop_menu).performClick();
        ShadowLooper.idleMainLooper(); // ButterKnife takes the next click after a main-loop pass
        View menu = radar.findViewById(R.id.fr_drop_menu_radar), loading = radar.findViewById(R.id.rl_progress);
        ViewGroup screen = (ViewGroup) loading.getParent();
        // Both views are on screen and the menu comes later in the same parent, so it draws on top
        // of the loading overlay.
        assertTrue(loading.isShown() && menu.isShown() && screen.indexOfChild(menu) > screen.indexOfChild(loading));
        radar.findViewById(R.id.iv_close_radar).performClick();
        client.onPageFinished(web, "");
        // The web view turns visible only after a main-loop pass that follows onPageFinished.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, web.getVisibility());
        client.onPageStarted(web, "", null);
        // Ninety seconds of looper time with no finish callback lets the load timeout show the map
        // anyway.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, web.getVisibility());

        radar.findViewById(R.id.iv_drop_menu).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView types = radar.findViewById(R.id.rv_drop_menu);
        // Position 1 of the type list is rain. Picking it loads a javascript: URL that switches
        // the overlay in the page already loaded and sets its unit to mm, saves RAIN as the radar
        // type, and updates the label.
        types.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.view_type_radar_item).performClick();
        assertEquals("javascript:W.overlays.rain.setMetric('mm')", shadowOf(web).getLastLoadedUrl());
        assertEquals("RAIN", PreferenceHelper.getRadarType(context));
        assertEquals("Rain, snow", ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString());

        ViewPager pager = main.getPager();
        // Page 2 is selected before leaving, so that the returned result has something to change.
        pager.setCurrentItem(2);
        radar.findViewById(R.id.btn_back_radar).performClick();
        assertTrue(radar.isFinishing());
        // The result is delivered by hand against the original request intent, and the resume then
        // lets MainActivity act on it.
        shadowOf(main).receiveResult(request.intent, shadowOf(radar).getResultCode(), shadowOf(radar).getResultIntent());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        // The returned result moves the pager from page 2 to page 1.
        assertEquals(1, pager.getCurrentItem());

        // the page's radar preview opens the same screen for the same place
        main.findViewById(R.id.btn_radar_address).performClick();
        // The preview starts a new request with code 888, whose extras carry Paris's latitude and
        // longitude.
        request = radarRequest();
        assertEquals(48.8566, request.intent.getDoubleExtra("ADDRESS_LAT", 0), 0);
        assertEquals(2.3522, request.intent.getDoubleExtra("ADDRESS_LNG", 0), 0);
    }

    @Test
    public void weatherUnitsMapTypeNamesToOverlaysUnitsQueriesAndLabels() {
        // Type names match in any case; temperature and humidity map to short overlay names, and
        // other types keep their lowercase name.
        assertEquals("wind", WeatherUnits.toApiName("wind"));
        assertEquals("wind", WeatherUnits.toApiName("WIND"));
        assertEquals("temp", WeatherUnits.toApiName("temperature"));
        assertEquals("rh", WeatherUnits.toApiName("HUMIDITY"));
        assertEquals("currents", WeatherUnits.toApiName("Currents"));
        // Labels are title-case words and also accept the type name in any case.
        assertEquals("Wind", WeatherUnits.getRadarLabel(context, "wind"));
        assertEquals("Pressure", WeatherUnits.getRadarLabel(context, "PRESSURE"));

        // the units follow what the settings screen saves
        assertEquals("km/h", WeatherUnits.getUnitSymbol(context, "WIND"));
        // With nothing saved, wind is in km/h and temperature in °C, and each unit becomes a query
        // parameter named for its kind.
        assertEquals("&metricWind=kmh", WeatherUnits.buildQueryParam(context, "wind"));
        assertEquals("°C", WeatherUnits.getUnitSymbol(context, "TEMPERATURE"));
        // As the checks below show, wind index 1 gives mph, pressure index 3 gives mBar and
        // precipitation index 1 gives inches, while Fahrenheit is stored as the string true.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
        PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, context);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        // Currents use the wind speed unit.
        assertEquals("mph", WeatherUnits.getUnitSymbol(context, "CURRENTS"));
        assertEquals("&metricWind=mph", WeatherUnits.buildQueryParam(context, "WIND"));
        assertEquals("mBar", WeatherUnits.getUnitSymbol(context, "PRESSURE"));
        assertEquals("&metricPressure=mBar", WeatherUnits.buildQueryParam(context, "PRESSURE"));
        assertEquals("in", WeatherUnits.getUnitSymbol(context, "RAIN"));
        assertEquals("&metricRain=in", WeatherUnits.buildQueryParam(context, "RAIN"));
        // Waves switch to feet under these settings.
        assertEquals("ft", WeatherUnits.getUnitSymbol(context, "WAVES"));
        assertEquals("°F", WeatherUnits.getUnitSymbol(context, "TEMPERATURE"));
        // Temperature's parameter is plain metric, unlike the kind-named parameters of the other
        // types.
        assertEquals("&metric=F", WeatherUnits.buildQueryParam(context, "TEMPERATURE"));
        // Wind index 2 gives m/s and pressure index 1 gives hPa.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
        PreferenceHelper.saveIntSPR("key_pressure_unit", 1, context);
        assertEquals("m/s", WeatherUnits.getUnitSymbol(context, "WIND"));
        assertEquals("&metricPressure=hPa", WeatherUnits.buildQueryParam(context, "PRESSURE"));
        assertEquals("", WeatherUnits.getUnitSymbol(context, "HUMIDITY"));
    }
}
