/*
 * Base for fragments that build their view from a layout id given to the constructor. onCreateView
 * inflates that layout and hands its root to the subclass's initViews before returning it, so
 * subclasses look up child views there. setupSwipeRefresh gives any SwipeRefreshLayout the app
 * colour.
 */
package com.ralsaria.framework2.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsaria.framework2.R;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    private int layoutId;

    public BaseFragment(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(layoutId, container, false);
        // Runs before the view is returned, so fields set in initViews exist before any later
        // lifecycle callback uses them.
        initViews(v);
        return v;
    }

    /**
     * Empty default, so subclasses override it only when they register themselves as a click
     * listener.
     */
    @Override
    public void onClick(View v) {

    }

    protected abstract void initViews(View view);

    protected void setupSwipeRefresh(SwipeRefreshLayout swipeRefresh) {

        swipeRefresh.setColorSchemeResources(R.color.app_color);
    }
}
