/*
 * Base for screens with one pull-to-refresh container: initView binds the SwipeRefreshLayout, each
 * pull calls request again, and resetRefreshing hides the spinner only while it is showing.
 */
package com.ralsaria.framework2.core;

import android.support.v4.widget.SwipeRefreshLayout;

import com.ralsaria.framework2.R;

/**
 * SwipeRefreshLayout 实现内容区域刷新
 */
public abstract class BaseRefreshActivity extends
        BaseRequestActivity implements SwipeRefreshLayout.OnRefreshListener {

    // 下拉刷新
    protected SwipeRefreshLayout refreshLayout;

    public BaseRefreshActivity(int layoutId) {
        super(layoutId);
    }

    /**
     * 设置SwipeRefreshLayout，主要用于设置实现刷新、监听点击等
     */
    private void setupRefresh() {
        // The layout must contain a view with id swipe_container; otherwise the next line throws.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(BaseRefreshActivity.this);
        setupSwipeRefresh(refreshLayout);
    }

    @Override
    public boolean hasDialog() {
        return false;
    }

    @Override
    public void initView() {
        setupRefresh();
    }

    @Override
    public void onRefresh() {
        request();
    }

    @Override
    public void resetRefreshing() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }
}
