/*
 * Marks a custom view that is built on a BaseActivity (see BaseFrameLayout).
 */
package com.rallafen.weather.forecast.weather.base;

public interface BaseViewContract {
}
