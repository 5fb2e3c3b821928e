/*
 * The home screen's pager of saved places (R.id.pager); it pages like androidx's ViewPager.
 */
package com.rallafen.weather.forecast.weather.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
