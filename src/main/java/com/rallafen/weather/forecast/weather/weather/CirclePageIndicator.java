/*
 * A row of page dots under a ViewPager: the current page is a white dot, the others half-white.
 * It listens to the pager itself and hands every page event on to the listener set through
 * setOnPageChangeListener. For the home pager it counts only the real places, not
 * AddressPagerAdapter's two loop pages.
 */
package com.rallafen.weather.forecast.weather.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rallafen.weather.forecast.weather.adapters.AddressPagerAdapter;

/**
 * Dots sit 3 radii apart, centre to centre, and are drawn only when there are at least two pages.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    /**
     * Raw pager position, which on the home pager may be a loop page; getShownPage maps it to a
     * dot index.
     */
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Default radius is 3 dp, turned into pixels with the screen density, so the dots keep
        // their size across screens.
        radius = 3 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(Color.argb(128, 255, 255, 255));
        currentPaint.setColor(Color.WHITE);
    }

    /**
     * pager must not be null; the old pager's listener is removed first, so only one pager drives
     * the dots.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        // Read here because onPageSelected fires only for later changes, not for the page already
        // showing.
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // Layout is requested as well as a redraw because the measured height depends on the
        // radius.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns 0 when there is no pager or adapter, so onDraw then draws nothing.
     */
    private int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter instanceof AddressPagerAdapter) {
            return ((AddressPagerAdapter) adapter).getRealCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Reached only from onDraw after a count of at least 2, which implies a pager is set.
     */
    private int getShownPage() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof AddressPagerAdapter) {
            return ((AddressPagerAdapter) adapter).getRealPosition(currentPage);
        }
        return currentPage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the dot diameter rounded up plus vertical padding; for example, a radius of 6
        // px with no padding gives 12.
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count < 2) {
            return;
        }
        float gap = 3 * radius;
        // Centres the row of dots; for example, a width of 300, count 3 and radius 6 give a gap of
        // 18, startX 132, and centres at 132, 150 and 168.
        float startX = (getWidth() - (count - 1) * gap) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int shown = getShownPage();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * gap, centerY, radius, i == shown ? currentPaint : pagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stored before invalidate so the redraw uses the new page; the listener still gets the
        // raw position.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
