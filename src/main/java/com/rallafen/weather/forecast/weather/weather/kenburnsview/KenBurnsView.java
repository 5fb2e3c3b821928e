/*
 * The lock screen's full-screen background image; it shows its image like a plain ImageView.
 */
package com.rallafen.weather.forecast.weather.weather.kenburnsview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KenBurnsView extends ImageView {

    public KenBurnsView(Context context) {
        super(context);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KenBurnsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
