/*
 * The large temperature text of the weather-news card; it shows its text like a plain TextView.
 */
package com.rallafen.weather.forecast.weather.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        super(context);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewIos(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
