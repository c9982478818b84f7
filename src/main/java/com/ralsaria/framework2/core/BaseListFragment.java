/*
 * Fragment that shows request results in a SuperListview from the refresh_list view, using
 * share_listview unless a subclass gives another layout. It registers itself for item clicks and
 * pull-to-refresh, and each pull calls request(). It shows no progress dialog; endRequest instead
 * stops the list's refresh and load-more indicators.
 */
package com.ralsaria.framework2.core;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.ralsaria.framework2.R;
import com.ralsaria.framework2.ui.superlistview.SuperListview;

public abstract class BaseListFragment extends BaseRequestFragment
        implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    protected SuperListview listView;

    public BaseListFragment() {
        this(R.layout.share_listview);
    }

    public BaseListFragment(int layoutId) {
        super(layoutId);
    }

    @Override
    protected void initViews(View view) {

        initListView(view);
    }

    @Override
    public boolean hasDialog() {
        // No dialog, because the pull-to-refresh spinner already shows that a request is running.
        return false;
    }

    @Override
    public void onRefresh() {
        request();
    }

    @Override
    public void resetLoadMore() {
        // Checked first so a response that arrives when nothing is loading leaves the footer
        // alone.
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

    private void initListView(View view) {

        listView = (SuperListview) view.findViewById(R.id.refresh_list);
        listView.setOnItemClickListener(this);
        listView.setRefreshListener(this);
        // Needs listView set above, since the swipe layout comes from the list.
        setupSwipeRefresh(listView.getSwipeToRefresh());
    }
}
