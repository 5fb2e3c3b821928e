/*
 * Slide to unlock: a rounded track with a white knob. Dragging the knob to the track's right end
 * calls OnUnlockListener.onUnlock; a knob let go before the end goes back to the start.
 */
package com.rallafen.weather.forecast.weather.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ombre.forecast.R;

public class UnlockBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private OnUnlockListener onUnlockListener;
    /**
     * Knob travel in pixels from the start, kept between 0 and getMaxOffset.
     */
    private float knobOffset;
    /**
     * Touch x minus the offset at ACTION_DOWN, so the point of the knob under the finger stays
     * under it while dragging.
     */
    private float grabX;
    private boolean dragging;

    public interface OnUnlockListener {
        void onUnlock();
    }

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnlockBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint.setColor(Color.argb(80, 255, 255, 255));
        knobPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Puts the knob back at the start.
     */
    public void initialize() {
        // Also runs at the end of every gesture, which is what sends an unfinished slide back to
        // the start.
        knobOffset = 0;
        dragging = false;
        invalidate();
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.onUnlockListener = listener;
    }

    private float getKnobRadius() {
        // Half the inner height, so the knob fills the track's full height.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float getMaxOffset() {
        // Inner width minus the knob's diameter, never below 0; for example, width 300, no padding
        // and height 56 give a radius of 28 and a maximum of 244.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * getKnobRadius());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default height is 56 dp plus vertical padding, unless the parent's spec says otherwise.
        int height = (int) (56 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getKnobRadius();
        trackRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // The corner radius equals the knob radius, which gives the track rounded ends the knob
        // fits into.
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint);
        // The baseline is moved down by half of (ascent + descent), which centres the text's
        // glyphs vertically on the track.
        float textY = trackRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(getContext().getString(R.string.ui2_slide_to_unlock), trackRect.centerX(), textY, textPaint);
        canvas.drawCircle(getPaddingLeft() + radius + knobOffset, trackRect.centerY(), radius, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float knobLeft = getPaddingLeft() + knobOffset;
                // A drag starts only when the press lands within the knob's horizontal span; the y
                // position is not checked.
                dragging = event.getX() >= knobLeft && event.getX() <= knobLeft + 2 * getKnobRadius();
                grabX = event.getX() - knobOffset;
                if (dragging && getParent() != null) {
                    // Once the knob is grabbed, the parent, such as the lock screen's pager, may
                    // no longer take the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning false for a press that misses the knob means this view gets no further
                // events of that gesture.
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Clamped to the track; for example, a press at x 20 with offset 0 sets grabX
                    // to 20, and a move to x 150 gives an offset of 130.
                    knobOffset = Math.max(0, Math.min(getMaxOffset(), event.getX() - grabX));
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Unlocks only on a real release, not a cancel, with the knob at the end; because
                // of the clamp, >= means exactly at the maximum.
                boolean unlocked = dragging && event.getActionMasked() == MotionEvent.ACTION_UP
                        && knobOffset >= getMaxOffset();
                // The knob is reset before the listener runs, so it is back at the start whatever
                // the listener does.
                initialize();
                if (unlocked && onUnlockListener != null) {
                    onUnlockListener.onUnlock();
                }
                return true;
        }
        // Other actions, such as extra pointers, get the default View handling.
        return super.onTouchEvent(event);
    }
}
