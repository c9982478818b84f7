/*
 * Draws one dot for each page of the attached pager's adapter, centred in the view, with the dot
 * at currentItem filled and the rest outlined. Only setViewPager, which reads the pager's current
 * page, and setCurrentItem change currentItem. With no pager or adapter the count is 0 and nothing
 * is drawn.
 */
package com.ralsaria.framework2.ui.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot a page, the current one filled. It leaves the pager's page change listener to the
 * caller, who hands the selected page on through setCurrentItem.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager   pager;
    private int         currentItem;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 3 dp, and the outline is a third of it, 1 dp.
        radius = 3 * getResources().getDisplayMetrics().density;
        fillPaint.setColor(Color.DKGRAY);
        strokePaint.setColor(Color.DKGRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(radius / 3);
    }

    @Override
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        currentItem = pager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        currentItem = item;
        invalidate();
    }

    private int getCount() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes a slot four radii wide (two diameters), so 5 pages at a radius of 6 px
        // want 120 px plus padding.
        int width = (int) (getCount() * radius * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        float spacing = radius * 4;
        // The row of slots is centred, then each dot sits in the middle of its slot: at width 200
        // with 5 slots of 24 px, left is 40 + 12 = 52.
        float left = (getWidth() - count * spacing) / 2 + spacing / 2;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, i == currentItem ? fillPaint : strokePaint);
        }
    }
}
