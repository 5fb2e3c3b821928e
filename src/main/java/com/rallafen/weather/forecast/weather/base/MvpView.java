/*
 * Marks a view that a BasePresenter drives.
 */
package com.rallafen.weather.forecast.weather.base;

public interface MvpView {
}
