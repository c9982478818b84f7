package com.ralsaria.framework2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes and fills the view of one item for the binder adapters.
 */
public interface ViewBinder<T> {

    /**
     * Called when there is no view to reuse; bindView follows.
     */
    View newView(LayoutInflater inflater, ViewGroup parent, T item);

    /**
     * Runs for every new or recycled view, so it must set all the view shows.
     */
    void bindView(View convertView, int position, T item);

    /**
     * Called when a page's view is taken away.
     */
    void releaseView(View view, T item);
}
