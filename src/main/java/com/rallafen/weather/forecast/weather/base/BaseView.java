/*
 * View contract of the activities: session start and end hooks.
 */
package com.rallafen.weather.forecast.weather.base;

public interface BaseView {
    void onSessionStart();

    void onSessionEnd();
}
