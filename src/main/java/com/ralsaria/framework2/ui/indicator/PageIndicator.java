package com.ralsaria.framework2.ui.indicator;

import android.support.v4.view.ViewPager;

/**
 * Shows which page of a ViewPager is current.
 */
public interface PageIndicator {

    /**
     * The pager's adapter gives the number of dots; with no pager or adapter there are none.
     */
    void setViewPager(ViewPager pager);

    /**
     * Called by the owner on each page change.
     */
    void setCurrentItem(int item);
}
