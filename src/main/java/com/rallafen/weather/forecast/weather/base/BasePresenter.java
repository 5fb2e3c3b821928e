/*
 * Holds the presenter's view; getView returns null before setView and after clearView.
 */
package com.rallafen.weather.forecast.weather.base;

public abstract class BasePresenter<V extends MvpView> {
    private V view;

    public void setView(V view) {
        this.view = view;
    }

    public void clearView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }
}
