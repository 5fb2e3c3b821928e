/*
 * Told when the lock screen is switched on or off; source names the control that did it
 * ("LOCK_HOME" or "LOCK_SETTINGS").
 */
package com.rallafen.weather.forecast.weather.weather;

public interface LockStateListener {
    void onLockStateChanged(boolean enabled, String source);
}
