package com.ralsaria.framework2.ui.superlistview;

/**
 * Asked for more items when the list is scrolled near its end.
 */
public interface OnMoreListener {

    /**
     * numberOfItems is the total count, and currentItemPos is the index just past the last visible
     * item.
     */
    void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos);
}
