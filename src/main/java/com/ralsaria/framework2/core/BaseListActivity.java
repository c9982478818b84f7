/*
 * Base for list screens: initView wires the SuperListview from the layout to this activity for
 * item clicks and refreshes, and a pull to refresh calls request again. The two reset methods stop
 * the refresh spinner or the load-more progress, each only while it is running.
 */
package com.ralsaria.framework2.core;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AdapterView;

import com.ralsaria.framework2.R;
import com.ralsaria.framework2.ui.superlistview.SuperListview;

/**
 * SuperListview实现列表刷新、列表项点击。
 */
public abstract class BaseListActivity extends
        BaseRequestActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    protected SuperListview listView;

    public BaseListActivity(int layoutId) {
        super(layoutId);
    }

    public BaseListActivity() {
        this(R.layout.share_listview);
    }

    /**
     * 设置SuperListview，主要用于设置实现刷新、监听点击等
     */
    private void setupListView() {
        // The layout must contain a SuperListview with id refresh_list; otherwise findViewById
        // returns null and the next line throws.
        listView = (SuperListview) findViewById(R.id.refresh_list);
        listView.setOnItemClickListener(BaseListActivity.this);
        // 设置数据刷新监听
        listView.setRefreshListener(BaseListActivity.this);
        // 设置下拉刷新控件颜色方案
        setupSwipeRefresh(listView.getSwipeToRefresh());
    }

    @Override
    public boolean hasDialog() {
        return false;
    }

    @Override
    public void initView() {
        // super.initView is not called, so only the list is set up here.
        setupListView();
    }

    @Override
    public void onRefresh() {
        // 重新设置读取数据
        request();
    }

    @Override
    public void resetLoadMore() {
        if (listView.isLoadingMore()) {
            listView.hideMoreProgress();
        }
    }

    @Override
    public void resetRefreshing() {
        if (listView.getSwipeToRefresh().isRefreshing()) {
            listView.getSwipeToRefresh().setRefreshing(false);
        }
    }

}
