// Stand-in for MPAndroidChart's x axis (shrunk name c.h).
package com.github.mikephil.charting.c;

public class h extends Axis {
}
