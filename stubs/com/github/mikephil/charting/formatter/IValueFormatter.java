// Stand-in for MPAndroidChart's value formatter: turns a point's value into its label.
package com.github.mikephil.charting.formatter;

public interface IValueFormatter {
    String getFormattedValue(float value);
}
