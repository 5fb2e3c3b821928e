/*
 * The page dots of the lock screen's two pages; the same indicator as the home screen's.
 */
package com.rallafen.weather.forecast.weather.weather;

import android.content.Context;
import android.util.AttributeSet;

public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context) {
        super(context);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
