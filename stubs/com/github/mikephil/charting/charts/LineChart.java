// Stand-in for MPAndroidChart's line chart view: draws its data sets as plain lines in the view,
// within the left y axis range; it takes no touch gestures and draws no description or legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

/**
 * With no data it draws only the grid background and axes, where MPAndroidChart shows a no-data
 * text instead; otherwise the data draws itself into the padded area.
 */
public class LineChart extends View {
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground;
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The stand-in takes no gestures, so the gesture switches change nothing.
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean draw) {
        drawGridBackground = draw;
        invalidate();
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /**
     * Also redraws the view, while MPAndroidChart's notifyDataSetChanged leaves the redraw to a
     * later invalidate() call.
     */
    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // Room for the value labels above the points and for the circles at the sides.
        RectF area = new RectF(getPaddingLeft() + 12 * density, getPaddingTop() + 24 * density,
                getWidth() - getPaddingRight() - 12 * density, getHeight() - getPaddingBottom() - 8 * density);
        if (drawGridBackground) {
            canvas.save();
            canvas.clipRect(area);
            canvas.drawColor(Color.rgb(240, 240, 240));
            canvas.restore();
        }
        xAxis.draw(canvas, area, false, false);
        axisLeft.draw(canvas, area, true, false);
        axisRight.draw(canvas, area, true, true);
        float[] bounds = data == null ? null : data.getBounds();
        if (bounds == null || area.width() <= 0 || area.height() <= 0) {
            return;
        }
        // Fixed ranges set on the x axis or the right axis are ignored here, unlike
        // MPAndroidChart.
        bounds[2] = axisLeft.min(bounds[2]);
        bounds[3] = axisLeft.max(bounds[3]);
        data.draw(canvas, area, bounds);
    }
}
