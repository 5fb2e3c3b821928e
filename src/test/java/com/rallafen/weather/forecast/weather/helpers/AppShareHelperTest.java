/*
 * Checks under Robolectric that rating the app starts a VIEW intent on the store's market URI. The
 * shadow application records started activities, so the test reads the intent back without
 * launching anything.
 */
package com.rallafen.weather.forecast.weather.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShareHelperTest {
    @Test
    public void rateAppOpensTheStoreListing() {
        Application app = RuntimeEnvironment.getApplication();
        AppShareHelper.rateApp(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.ombre.forecast", started.getDataString());
    }
}
