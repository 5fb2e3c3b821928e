// Stand-in for MPAndroidChart's line data set interface (shrunk name g.b.e): what the chart view
// needs to draw one series.
package com.github.mikephil.charting.g.b;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface e {
    /** {xMin, xMax, yMin, yMax} of the entries, or null when there are none. */
    float[] getBounds();

    /** Draws the series into the area, which spans the given {xMin, xMax, yMin, yMax}. */
    void draw(Canvas canvas, RectF area, float[] bounds);
}
