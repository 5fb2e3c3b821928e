// Stand-in for MPAndroidChart's axis base: an optional fixed range, an axis line and grid lines.
package com.github.mikephil.charting.components;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class AxisBase extends ComponentBase {
    private static final int GRID_LINES = 5;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private float minimum = Float.NaN;
    private float maximum = Float.NaN;

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public void setDrawAxisLine(boolean draw) {
        drawAxisLine = draw;
    }

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }

    /** The fixed minimum, or the data's when none is set. */
    public float min(float dataMin) {
        return Float.isNaN(minimum) ? dataMin : minimum;
    }

    /** The fixed maximum, or the data's when none is set. */
    public float max(float dataMax) {
        return Float.isNaN(maximum) ? dataMax : maximum;
    }

    /**
     * Draws the axis line along one edge of the area (vertical axes at the left or right edge, the
     * horizontal axis at the bottom) and evenly spaced grid lines across it.
     */
    public void draw(Canvas canvas, RectF area, boolean vertical, boolean rightEdge) {
        if (!enabled) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(Resources.getSystem().getDisplayMetrics().density);
        if (drawGridLines) {
            for (int n = 0; n < GRID_LINES; n++) {
                float f = n / (float) (GRID_LINES - 1);
                if (vertical) {
                    float y = area.bottom - f * area.height();
                    canvas.drawLine(area.left, y, area.right, y, paint);
                } else {
                    float x = area.left + f * area.width();
                    canvas.drawLine(x, area.top, x, area.bottom, paint);
                }
            }
        }
        if (drawAxisLine) {
            if (vertical) {
                float x = rightEdge ? area.right : area.left;
                canvas.drawLine(x, area.top, x, area.bottom, paint);
            } else {
                canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
            }
        }
    }
}
