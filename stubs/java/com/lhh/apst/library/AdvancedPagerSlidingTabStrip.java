/*
 * Stand-in for AdvancedPagerSlidingTabStrip (com.lhh.apst.library), a tab strip that no registry reachable
 * here serves. Bound to a ViewPager, it shows one tab a page, all of equal width: the page's title under its
 * icon (the selected icon on the selected tab, when the adapter is an a_2, the library's icon provider under
 * the name the code uses). Tapping a tab shows its page; turning the page selects its tab; showDot/hideDot
 * show and hide a red dot on a tab.
 */
package com.lhh.apst.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdvancedPagerSlidingTabStrip extends HorizontalScrollView {
    /** The library's icon provider: the icons of a page's tab, normal and selected, and their bounds (null: the icon's own size). */
    public interface a_2 {
        Integer getPageIcon(int position);

        Integer getPageSelectIcon(int position);

        Rect getPageIconBounds(int position);
    }

    private static final int SELECTED_COLOR = 0xFF1E88E5;

    private final LinearLayout tabs;
    private ViewPager pager;
    private int normalColor;

    /**
     * Only HorizontalScrollView reads these attributes. The strip reads none of its own, so tab
     * text colour and size are fixed in code, where the library takes them from styled attributes
     * in the layout.
     */
    public AdvancedPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabs.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) addTab(i, adapter.getPageTitle(i));
        select(pager.getCurrentItem());
    }

    public void showDot(int index) {
        setDotVisibility(index, View.VISIBLE);
    }

    public void hideDot(int index) {
        setDotVisibility(index, View.GONE);
    }

    private void addTab(final int position, CharSequence title) {
        float density = getResources().getDisplayMetrics().density;
        FrameLayout tab = new FrameLayout(getContext());
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(title);
        text.setTextSize(12);
        text.setCompoundDrawablePadding((int) (2 * density));
        normalColor = text.getCurrentTextColor();
        tab.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ShapeDrawable dotShape = new ShapeDrawable(new OvalShape());
        dotShape.getPaint().setColor(Color.RED);
        View dot = new View(getContext());
        dot.setBackground(dotShape);
        dot.setVisibility(View.GONE);
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams((int) (8 * density), (int) (8 * density),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        dotParams.leftMargin = (int) (24 * density);
        dotParams.topMargin = (int) (4 * density);
        tab.addView(dot, dotParams);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        });
        tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    }

    private void select(int position) {
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            boolean selected = i == position;
            FrameLayout tab = (FrameLayout) tabs.getChildAt(i);
            TextView text = (TextView) tab.getChildAt(0);
            tab.setSelected(selected);
            text.setTextColor(selected ? SELECTED_COLOR : normalColor);
            if (adapter instanceof a_2) {
                a_2 icons = (a_2) adapter;
                Integer id = selected ? icons.getPageSelectIcon(i) : icons.getPageIcon(i);
                Drawable icon = id == null || id == 0 ? null : getResources().getDrawable(id, getContext().getTheme());
                if (icon != null) {
                    Rect bounds = icons.getPageIconBounds(i);
                    icon.setBounds(bounds != null ? bounds : new Rect(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight()));
                }
                text.setCompoundDrawables(null, icon, null, null);
            }
        }
    }

    private void setDotVisibility(int index, int visibility) {
        if (index < 0 || index >= tabs.getChildCount()) return;
        ((FrameLayout) tabs.getChildAt(index)).getChildAt(1).setVisibility(visibility);
    }
}
