// Stand-in for MPAndroidChart's line data: the data sets of one line chart.
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private float[] bounds;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** Recomputes the bounds after the sets' entries changed. */
    public void notifyDataChanged() {
        bounds = null;
        for (ILineDataSet set : dataSets) {
            float[] b = set.getBounds();
            if (b == null) {
                continue;
            }
            if (bounds == null) {
                bounds = b.clone();
            } else {
                bounds[0] = Math.min(bounds[0], b[0]);
                bounds[1] = Math.max(bounds[1], b[1]);
                bounds[2] = Math.min(bounds[2], b[2]);
                bounds[3] = Math.max(bounds[3], b[3]);
            }
        }
    }

    /** The stand-in chart takes no touches, so nothing is ever highlighted. */
    public void setHighlightEnabled(boolean enabled) {
    }

    /** {xMin, xMax, yMin, yMax} over all sets, or null when they hold no entries. */
    public float[] getBounds() {
        return bounds == null ? null : bounds.clone();
    }

    public void draw(Canvas canvas, RectF area, float[] bounds) {
        for (ILineDataSet set : dataSets) {
            set.draw(canvas, area, bounds);
        }
    }
}
