// Stand-in for MPAndroidChart's line data set: one series of entries drawn as a line, with optional
// circles, fill below it and value labels above the points.
package com.github.mikephil.charting.data;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps each entry linearly from the given bounds into the area, then draws the fill, the line,
 * circles in the line colour and the value labels. A span of zero puts every point at the area's
 * centre on that axis. The label passed to the constructor is dropped, while MPAndroidChart keeps
 * it for the legend.
 */
public class LineDataSet implements ILineDataSet {
    private List<Entry> values;
    private int color = Color.rgb(64, 128, 224);
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean drawFilled;
    private Drawable fillDrawable;
    private int fillColor = Color.rgb(64, 128, 224);
    private float valueTextSize = 9f;
    private int valueTextColor = Color.BLACK;
    private IValueFormatter valueFormatter;

    public LineDataSet(List<Entry> values, String label) {
        this.values = new ArrayList<>(values);
    }

    public void setValues(List<Entry> values) {
        this.values = new ArrayList<>(values);
    }

    public void setDrawCircles(boolean draw) {
        drawCircles = draw;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        // Any width is kept, while MPAndroidChart clamps it to the range 0 to 10 dp.
        lineWidth = width;
    }

    /** In dp. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public float[] getBounds() {
        if (values.isEmpty()) {
            return null;
        }
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Entry entry : values) {
            b[0] = Math.min(b[0], entry.x);
            b[1] = Math.max(b[1], entry.x);
            b[2] = Math.min(b[2], entry.y);
            b[3] = Math.max(b[3], entry.y);
        }
        return b;
    }

    @Override
    public void draw(Canvas canvas, RectF area, float[] bounds) {
        if (values.isEmpty()) {
            return;
        }
        float density = Resources.getSystem().getDisplayMetrics().density;
        float xSpan = bounds[1] - bounds[0];
        float ySpan = bounds[3] - bounds[2];
        float[] xs = new float[values.size()];
        float[] ys = new float[values.size()];
        Path line = new Path();
        for (int n = 0; n < values.size(); n++) {
            Entry entry = values.get(n);
            xs[n] = xSpan == 0 ? area.centerX() : area.left + (entry.x - bounds[0]) / xSpan * area.width();
            ys[n] = ySpan == 0 ? area.centerY() : area.bottom - (entry.y - bounds[2]) / ySpan * area.height();
            if (n == 0) {
                line.moveTo(xs[n], ys[n]);
            } else {
                line.lineTo(xs[n], ys[n]);
            }
        }

        if (drawFilled) {
            Path fill = new Path(line);
            // The fill always reaches the area's bottom. MPAndroidChart's default fill instead
            // stops at zero when the set spans both signs.
            fill.lineTo(xs[xs.length - 1], area.bottom);
            fill.lineTo(xs[0], area.bottom);
            fill.close();
            canvas.save();
            canvas.clipPath(fill);
            if (fillDrawable != null) {
                fillDrawable.setBounds((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
                fillDrawable.draw(canvas);
            } else {
                canvas.drawColor(Color.argb(85, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor)));
            }
            canvas.restore();
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth * density);
        canvas.drawPath(line, paint);

        paint.setStyle(Paint.Style.FILL);
        if (drawCircles) {
            for (int n = 0; n < xs.length; n++) {
                canvas.drawCircle(xs[n], ys[n], 4 * density, paint);
            }
        }

        paint.setColor(valueTextColor);
        paint.setTextSize(valueTextSize * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int n = 0; n < xs.length; n++) {
            float value = values.get(n).y;
            String text = valueFormatter != null ? valueFormatter.getFormattedValue(value)
                    : String.valueOf(Math.round(value));
            canvas.drawText(text, xs[n], ys[n] - 6 * density, paint);
        }
    }
}
