package com.ralsaria.framework2.core;

import android.app.Activity;
import android.app.Application;

import com.ralsaria.framework2.net.volley.VolleyHelper;
import com.ralsaria.framework2.utils.AppInitializer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps track of open activities so all of them can be finished together.
 */
public abstract class BaseApplication extends Application {

    /**
     * A copy-on-write list lets finishActivity iterate while activities remove themselves in
     * onDestroy.
     */
    private List<Activity> activities = new CopyOnWriteArrayList<Activity>();

    /**
     * @param activity
     * @return void
     * @Title: addActivity
     * @Description: 向list中添加Activity
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * @return void
     * @Title: finishActivity
     * @Description: 结束list中所有Activity
     */
    public void finishActivity() {
        for (Activity activity : activities) {
            if (null != activity) {
                activity.finish();
            }
        }
        activities.clear();
    }

    /**
     * @return List<Activity>
     * @Title: getList
     * @Description: 返回list
     */
    public List<Activity> getList() {
        return activities;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Volley must be initialised before any activity uses VolleyHelper.
        VolleyHelper.init(this);
        new AppInitializer(this);
    }

    /**
     * @param activity
     * @return void
     * @Title: removeActivity
     * @Description: 向list中删除相应的Activity
     */
    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

}
