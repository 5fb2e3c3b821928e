// Stand-in for MPAndroidChart's chart entry: one point with optional data.
package com.github.mikephil.charting.data;

public class Entry {
    final float x;
    final float y;
    final Object data;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }
}
