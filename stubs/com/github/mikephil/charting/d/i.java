// Stand-in for MPAndroidChart's chart entry (shrunk name d.i): one point with optional data.
package com.github.mikephil.charting.d;

public class i {
    final float x;
    final float y;
    final Object data;

    public i(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }
}
