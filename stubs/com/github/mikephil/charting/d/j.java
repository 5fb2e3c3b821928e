// Stand-in for MPAndroidChart's line data (shrunk name d.j): the data sets of one line chart.
package com.github.mikephil.charting.d;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.mikephil.charting.g.b.e;

import java.util.ArrayList;
import java.util.List;

public class j {
    private final List<e> dataSets;
    private float[] bounds;

    public j(List<e> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
        b();
    }

    /** getDataSetCount */
    public int d() {
        return dataSets.size();
    }

    /** getDataSetByIndex */
    public e a(int index) {
        return dataSets.get(index);
    }

    /** notifyDataChanged: recomputes the bounds after the sets' entries changed. */
    public void b() {
        bounds = null;
        for (e set : dataSets) {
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

    /** setHighlightEnabled: the stand-in chart takes no touches, so nothing is ever highlighted. */
    public void a(boolean enabled) {
    }

    /** {xMin, xMax, yMin, yMax} over all sets, or null when they hold no entries. */
    public float[] getBounds() {
        return bounds == null ? null : bounds.clone();
    }

    public void draw(Canvas canvas, RectF area, float[] bounds) {
        for (e set : dataSets) {
            set.draw(canvas, area, bounds);
        }
    }
}
