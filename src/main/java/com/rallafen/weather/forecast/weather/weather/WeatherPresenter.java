/*
 * Presenter of a weather page: it is built by BaseFragment for the page it serves.
 */
package com.rallafen.weather.forecast.weather.weather;

import com.rallafen.weather.forecast.weather.fragments.BaseFragment;

public class WeatherPresenter {
    private BaseFragment view;

    public WeatherPresenter(BaseFragment view) {
        this.view = view;
    }
}
