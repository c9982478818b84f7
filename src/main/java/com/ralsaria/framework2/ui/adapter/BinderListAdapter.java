/*
 * Gives the list its rows from a ViewBinder. A row is made with newView only when the list offers
 * none to recycle, and bindView fills every row, reused or new, with the item at its position.
 */
package com.ralsaria.framework2.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list adapter whose rows are made and filled by a ViewBinder.
 */
public class BinderListAdapter<T> extends BaseListAdapter<T> {

    private final LayoutInflater inflater;
    private final ViewBinder<T>  binder;

    public BinderListAdapter(LayoutInflater inflater, ViewBinder<T> binder) {
        this.inflater = inflater;
        this.binder = binder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        View view = convertView != null ? convertView : binder.newView(inflater, parent, item);
        binder.bindView(view, position, item);
        return view;
    }
}
