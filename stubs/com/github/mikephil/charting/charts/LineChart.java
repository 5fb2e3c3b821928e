// Stand-in for MPAndroidChart's line chart view: draws its data sets as plain lines in the view,
// within the left y axis range; it takes no touch gestures and draws no description or legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.c.ChartComponent;
import com.github.mikephil.charting.c.h;
import com.github.mikephil.charting.c.i;
import com.github.mikephil.charting.d.j;

public class LineChart extends View {
    private final ChartComponent description = new ChartComponent();
    private final ChartComponent legend = new ChartComponent();
    private final h xAxis = new h();
    private final i axisLeft = new i();
    private final i axisRight = new i();
    private boolean drawGridBackground;
    private j data;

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

    public ChartComponent getDescription() {
        return description;
    }

    public ChartComponent getLegend() {
        return legend;
    }

    public h getXAxis() {
        return xAxis;
    }

    public i getAxisLeft() {
        return axisLeft;
    }

    public i getAxisRight() {
        return axisRight;
    }

    public j getData() {
        return data;
    }

    public void setData(j data) {
        this.data = data;
        invalidate();
    }

    /** notifyDataSetChanged */
    public void h() {
        if (data != null) {
            data.b();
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
        bounds[2] = axisLeft.min(bounds[2]);
        bounds[3] = axisLeft.max(bounds[3]);
        data.draw(canvas, area, bounds);
    }
}
