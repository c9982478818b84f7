/*
 * Builds its own ListView inside a SwipeRefreshLayout and lays a hidden progress bar over the
 * bottom centre. The inner MoreScrollListener asks the OnMoreListener for more items once the end
 * comes near, then forwards each event to the caller's listener. loadingMore blocks further
 * requests until the caller calls hideMoreProgress.
 */
package com.ralsaria.framework2.ui.superlistview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A ListView in a SwipeRefreshLayout, with a progress bar at the bottom while more items load.
 */
public class SuperListview extends FrameLayout {

    /**
     * More items are asked for when this many or fewer are left below the last visible one.
     */
    private static final int ITEM_LEFT_TO_LOAD_MORE = 10;

    private final SwipeRefreshLayout swipeToRefresh;
    private final ListView           list;
    private final ProgressBar        moreProgress;
    private OnMoreListener           onMoreListener;
    private AbsListView.OnScrollListener onScrollListener;
    private boolean                  loadingMore;

    public SuperListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeToRefresh = new SwipeRefreshLayout(context);
        list = new ListView(context);
        swipeToRefresh.addView(list, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipeToRefresh, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        moreProgress = new ProgressBar(context);
        moreProgress.setVisibility(GONE);
        addView(moreProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // setOnScrollListener on this class only stores the caller's listener, so this listener
        // and its check for more items stay in place.
        list.setOnScrollListener(new MoreScrollListener());
    }

    public ListView getList() {
        return list;
    }

    public SwipeRefreshLayout getSwipeToRefresh() {
        return swipeToRefresh;
    }

    public void setAdapter(ListAdapter adapter) {
        list.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        swipeToRefresh.setOnRefreshListener(listener);
    }

    public void setOnMoreListener(OnMoreListener listener) {
        onMoreListener = listener;
    }

    /**
     * The listener is told of every scroll besides the list's own check for more items.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        onScrollListener = listener;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    public void hideMoreProgress() {
        // This must be called once the requested items are in, or no further request is made.
        loadingMore = false;
        moreProgress.setVisibility(GONE);
    }

    private class MoreScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (onScrollListener != null) {
                onScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // This is the position one past the last visible row, so the subtraction below gives
            // the number of rows not yet shown.
            int lastVisibleItem = firstVisibleItem + visibleItemCount;
            // With 50 items and rows 35 to 39 visible, 50 - 40 = 10 are left, so more are asked
            // for. An empty list asks for nothing.
            if (onMoreListener != null && !loadingMore && totalItemCount > 0
                    && totalItemCount - lastVisibleItem <= ITEM_LEFT_TO_LOAD_MORE) {
                // The flag is set before the call, so scroll events during the load ask for
                // nothing more.
                loadingMore = true;
                moreProgress.setVisibility(VISIBLE);
                onMoreListener.onMoreAsked(totalItemCount, ITEM_LEFT_TO_LOAD_MORE, lastVisibleItem);
            }
            if (onScrollListener != null) {
                onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }
}
