// Stand-in for MPAndroidChart's y axis (shrunk name c.i).
package com.github.mikephil.charting.c;

public class i extends Axis {
}
