/*
 * The sun arc of a weather page: a half circle from sunrise (left) to sunset (right), drawn thin
 * and half-white, with the part up to the current progress in yellow and a yellow sun at its end.
 */
package com.rallafen.weather.forecast.weather.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularSeekBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every onDraw call instead of a new rectangle per frame.
     */
    private final RectF arcRect = new RectF();
    /**
     * Progress is drawn as a share of max; neither setter clamps, onDraw does.
     */
    private int max = 100;
    private int progress;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        // Widths are in dp turned into pixels: a 2 dp track under a 3 dp progress stroke.
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setColor(Color.argb(128, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setColor(Color.parseColor("#ead709"));
        sunPaint.setColor(Color.parseColor("#ead709"));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 6 dp sun; the width leaves one sun diameter and the height one sun radius, so the sun
        // stays inside at both ends and at the top.
        float sunRadius = 6 * getResources().getDisplayMetrics().density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * sunRadius;
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - sunRadius;
        // The half circle fits half the width and the full height; at density 1 with 200 by 80 px
        // of content, width 188, height 74, radius 74.
        float radius = Math.max(0, Math.min(width / 2, height));
        if (radius == 0) {
            return;
        }
        float centerX = getPaddingLeft() + sunRadius + width / 2;
        float centerY = getPaddingTop() + sunRadius + radius;
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        // Progress is held to 0..max and a max of 0 or less divides by 1; max 100 and progress 25
        // give a 45 degree sweep.
        float sweep = 180f * Math.max(0, Math.min(progress, max)) / (max > 0 ? max : 1);
        // Angle 180 starts at the left end; positive sweeps run clockwise over the top to the
        // right.
        canvas.drawArc(arcRect, 180, 180, false, trackPaint);
        canvas.drawArc(arcRect, 180, sweep, false, progressPaint);
        double angle = Math.toRadians(180 + sweep);
        // The sun sits at the arc's end: at sweep 0 it is at the left end, at 90 at the top, since
        // sin 270° is -1.
        canvas.drawCircle(centerX + (float) (radius * Math.cos(angle)), centerY + (float) (radius * Math.sin(angle)), sunRadius, sunPaint);
    }
}
