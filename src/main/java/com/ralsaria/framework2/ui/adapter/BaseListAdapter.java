package com.ralsaria.framework2.ui.adapter;

import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over its own copy of the items.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected final List<T> items = new ArrayList<T>();
    private final Handler   handler = new Handler(Looper.getMainLooper());

    /**
     * Replaces the items with those of the list; postChange shows them.
     */
    public void update(List<T> list) {
        // The items are copied, so later changes to the given list do not reach the adapter.
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
    }

    public void add(int index, T item) {
        items.add(index, item);
    }

    /**
     * Tells the list that the items changed, on the main thread.
     */
    public void postChange() {
        // Posted to the main looper, so it may be called from any thread; the list refreshes after
        // the current main-thread work.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items move.
        return position;
    }
}
