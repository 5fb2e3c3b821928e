// Stand-in for MPAndroidChart's chart component base (description, legend, axes): can be switched off.
package com.github.mikephil.charting.c;

public class ChartComponent {
    protected boolean enabled = true;

    /** setEnabled */
    public void c(boolean enabled) {
        this.enabled = enabled;
    }
}
