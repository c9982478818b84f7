/*
 * Activity that fills a FragmentTabHost from its layout. The subclass adds the tabs in addTabs,
 * which runs once the host is set up with the support fragment manager and the realtabcontent
 * container.
 */
package com.ralsaria.framework2.core;

import android.support.v4.app.FragmentTabHost;
import android.widget.TabWidget;

import com.ralsaria.framework2.R;

public abstract class BaseTabActivity extends BaseActivity {

    protected FragmentTabHost tabHost;
    protected TabWidget tabWidget;

    public BaseTabActivity(int layoutId) {
        super(layoutId);
    }

    protected abstract void addTabs();

    @Override
    public void initView() {

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must come before addTabs, since the tab host needs its fragment manager and
        // container before any tab is added.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        addTabs();
    }
}
