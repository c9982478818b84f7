/*
 * Stand-in for the support library's FragmentTabHost (android.support.v4.app), which r7 lacks and whose
 * newer releases are served only by Google's own repository: a TabHost whose tabs are fragments, shown
 * one at a time in the container given to setup; a tab's fragment is made when first chosen and detached
 * while another tab shows.
 */
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private static final class Tab {
        final String tag;
        final Class<?> cls;
        final Bundle args;
        Fragment fragment;

        Tab(String tag, Class<?> cls, Bundle args) {
            this.tag = tag;
            this.cls = cls;
            this.args = args;
        }
    }

    private final List<Tab> tabs = new ArrayList<>();
    private Context context;
    private FragmentManager manager;
    private int containerId;
    private Tab current;

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        this.context = context;
        this.manager = manager;
        this.containerId = containerId;
        // Unlike the library, which keeps an app's own tab listener and calls it too, setting one
        // later replaces this one and stops fragment switching.
        setOnTabChangedListener(this);
    }

    public void addTab(TabHost.TabSpec spec, Class<?> cls, Bundle args) {
        spec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(context);
            }
        });
        Tab tab = new Tab(spec.getTag(), cls, args);
        tab.fragment = manager.findFragmentByTag(tab.tag);
        if (tab.fragment != null && !tab.fragment.isDetached()) {
            // kept from before the activity was made again: shown only once its tab is chosen
            manager.beginTransaction().detach(tab.fragment).commit();
        }
        tabs.add(tab);
        addTab(spec);
        if (current == null) {
            // the first tab becomes current without a change being reported
            onTabChanged(getCurrentTabTag());
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        Tab next = null;
        for (Tab tab : tabs) {
            if (tab.tag.equals(tabId)) next = tab;
        }
        if (next == null || next == current) return;
        FragmentTransaction ft = manager.beginTransaction();
        if (current != null && current.fragment != null) ft.detach(current.fragment);
        if (next.fragment == null) {
            next.fragment = Fragment.instantiate(context, next.cls.getName(), next.args);
            ft.add(containerId, next.fragment, next.tag);
        } else {
            ft.attach(next.fragment);
        }
        current = next;
        ft.commit();
    }
}
