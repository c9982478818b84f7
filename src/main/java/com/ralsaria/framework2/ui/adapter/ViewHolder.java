package com.ralsaria.framework2.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds a row's view and caches the children looked up in it; the row carries it as its tag.
 */
public class ViewHolder {

    private final SparseArray<View> views = new SparseArray<View>();
    private final View              convertView;

    public ViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
        convertView = inflater.inflate(layoutId, parent, false);
        // The tag is how get() finds this holder on a recycled row.
        convertView.setTag(this);
    }

    /**
     * @return the holder of a recycled row, or a new one with the layout inflated
     */
    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView != null) {
            // convertView must have been made by a ViewHolder of the same layout.
            return (ViewHolder) convertView.getTag();
        }
        return new ViewHolder(LayoutInflater.from(context), parent, layoutId);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            // A missing id stores null, which reads as absent, so it is looked up again on each
            // call.
            views.put(viewId, view);
        }
        return (T) view;
    }

    public View getConvertView() {
        return convertView;
    }
}
