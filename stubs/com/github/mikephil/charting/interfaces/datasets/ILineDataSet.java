// Stand-in for MPAndroidChart's line data set interface: what the chart view needs to draw one
// series.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Canvas;
import android.graphics.RectF;

public interface ILineDataSet {
    /** {xMin, xMax, yMin, yMax} of the entries, or null when there are none. */
    float[] getBounds();

    /** Draws the series into the area, which spans the given {xMin, xMax, yMin, yMax}. */
    void draw(Canvas canvas, RectF area, float[] bounds);
}
