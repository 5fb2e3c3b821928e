/*
 * Base for custom frame-layout views: when created with a BaseActivity context it keeps that
 * activity and calls its onBaseInit, while with any other context getBaseActivity returns null.
 * Subclasses supply setupView and decide when to call it.
 */
package com.rallafen.weather.forecast.weather.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements BaseViewContract {
    private BaseActivity activity;

    public BaseFrameLayout(Context context) {
        super(context);
        attachActivity(context);
    }

    private void attachActivity(Context context) {
        if (context instanceof BaseActivity) {
            this.activity = (BaseActivity) context;
            activity.onBaseInit();
        }
    }

    public BaseActivity getBaseActivity() {
        return this.activity;
    }

    protected abstract void setupView();
}
