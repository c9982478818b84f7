/*
 * Base activity: the constructor fixes the layout, and onCreate inflates it, registers the
 * activity with the application's activity list, sets up the action bar, then calls initView and
 * initData in that order. onDestroy removes the activity from that list again.
 */
package com.ralsaria.framework2.core;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.ralsaria.framework2.R;

public abstract class BaseActivity extends
        AppCompatActivity implements View.OnClickListener, PageSetup {

    protected BaseApplication app;
    private   int             layoutId;

    public BaseActivity(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * 设置下拉刷新控件颜色方案
     */
    protected void setupSwipeRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(R.color.app_color);
    }

    /**
     * 设置actionBar样式
     */
    protected void setupActionBar() {
        // getSupportActionBar returns null when the screen has no action bar, and then neither the
        // title nor the Up button is set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setTitle(getTitleName());
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated before initView, because initView implementations look up their
        // views in it with findViewById.
        setContentView(layoutId);
        app = (BaseApplication) getApplication();
        app.addActivity(BaseActivity.this);
        setupActionBar();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        app.removeActivity(BaseActivity.this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The home item closes the screen as the back key would; a null item and every other item
        // go to the superclass.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
