/*
 * Checks PreferenceHelper against the Robolectric application's preferences. Booleans can be saved
 * and read as text, unit indexes are also saved as unit names in SharedPreference, and ads must
 * wait a set time after the previous ad of the same kind.
 */
package com.rallafen.weather.forecast.weather.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferenceHelper preferences = new PreferenceHelper();

    @Test
    public void switchesReadTheSameWhetherSavedAsBooleanOrText() {
        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        // A saved boolean reads back as the text "true".
        assertTrue(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", context)));
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
        // The text "true" reads back as a boolean.
        assertTrue(preferences.getBooleanSPR("KEY_DAILY_NOTIFICATION", context));

        // Unset keys have their own defaults: KEY_NOTIFICATION_ONGOING is false and
        // KEY_FIRT_SETTINGS is true.
        assertFalse(preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context));
        assertTrue(preferences.getBooleanSPR("KEY_FIRT_SETTINGS", context));
        preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, context);
        assertFalse(preferences.getBooleanSPR("KEY_FIRT_SETTINGS", context));
    }

    @Test
    public void unitIndexesAreAlsoSavedAsTheNamesTheRadarReads() {
        // Saving a unit index also writes its name under another key: wind index 1 is "Mph" and
        // index 2 is "Ms". The index itself still reads back.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
        assertEquals("Mph", SharedPreference.getString(context, "WIND_SPEED_UNIT", ""));
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);
        assertEquals("Ms", SharedPreference.getString(context, "WIND_SPEED_UNIT", ""));
        assertEquals(2, PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0));
        // Pressure index 3 is saved as "mbar" and precipitation index 1 as "in".
        PreferenceHelper.saveIntSPR("key_pressure_unit", 3, context);
        assertEquals("mbar", SharedPreference.getString(context, "PRESSURE_UNIT", ""));
        PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, context);
        assertEquals("in", SharedPreference.getString(context, "PRECIPITATION_UNIT", ""));
    }

    @Test
    public void adsWaitTenMinutesAfterTheOpenAppAdAndTwoAfterTheGift() {
        long now = System.currentTimeMillis();
        // With no time saved, the open-app ad may show.
        assertTrue(PreferenceHelper.canShowAdsOPA(context));
        PreferenceHelper.saveTimeShowAdsOPA(context, now - 9 * 60 * 1000L);
        // Nine minutes after the last one is too soon; ten is enough, so the limit includes its
        // end.
        assertFalse(PreferenceHelper.canShowAdsOPA(context));
        PreferenceHelper.saveTimeShowAdsOPA(context, now - 10 * 60 * 1000L);
        assertTrue(PreferenceHelper.canShowAdsOPA(context));

        PreferenceHelper.saveTimeShowAdsGift(context, now - 60 * 1000L);
        // The gift ad waits two minutes: after one minute it is blocked, after two it may show.
        assertFalse(PreferenceHelper.canShowAdsGift(context));
        PreferenceHelper.saveTimeShowAdsGift(context, now - 2 * 60 * 1000L);
        assertTrue(PreferenceHelper.canShowAdsGift(context));
    }
}
