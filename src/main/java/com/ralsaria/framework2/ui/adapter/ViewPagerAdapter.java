/*
 * Keeps its own copy of the items and builds a fresh page view through the binder's newView and
 * bindView for each position the pager asks for. The view itself is the key object, so
 * isViewFromObject compares identity. update replaces the items and notifies the pager.
 */
package com.ralsaria.framework2.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager adapter with one page an item, made and filled by a ViewBinder.
 */
public class ViewPagerAdapter<T> extends PagerAdapter {

    private final List<T>        items = new ArrayList<T>();
    private final LayoutInflater inflater;
    private final ViewBinder<T>  binder;

    public ViewPagerAdapter(LayoutInflater inflater, ViewBinder<T> binder) {
        this.inflater = inflater;
        this.binder = binder;
    }

    public void update(List<T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        T item = items.get(position);
        View view = binder.newView(inflater, container, item);
        binder.bindView(view, position, item);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // After an update shortens the list, the position can be past the end; the binder then
        // gets null as the item.
        binder.releaseView(view, position < items.size() ? items.get(position) : null);
    }
}
