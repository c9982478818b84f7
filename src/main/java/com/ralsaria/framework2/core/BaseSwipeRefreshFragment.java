/*
 * Request fragment whose layout holds a SwipeRefreshLayout with the swipe_container id. Each pull
 * calls request(), and endRequest stops the spinner through resetRefreshing. It shows no progress
 * dialog.
 */
package com.ralsaria.framework2.core;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.ralsaria.framework2.R;

public abstract class BaseSwipeRefreshFragment extends BaseRequestFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    protected SwipeRefreshLayout swipeRefreshLayout;

    public BaseSwipeRefreshFragment(int layoutId) {
        super(layoutId);
    }

    @Override
    protected void initViews(View view) {

        initSwipeRefresh(view);
    }

    @Override
    public boolean hasDialog() {
        // The swipe spinner replaces the dialog as the sign that a request is running.
        return false;
    }

    @Override
    public void onRefresh() {
        request();
    }

    @Override
    public void resetRefreshing() {
        // Only stops the spinner when it is running, so responses to the first automatic request
        // leave it untouched.
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    private void initSwipeRefresh(View view) {

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        setupSwipeRefresh(swipeRefreshLayout);
    }
}
