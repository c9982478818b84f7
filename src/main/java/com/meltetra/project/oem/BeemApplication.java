/*
 * Sets up process-wide services when the app starts and tears the user session down on logout. On
 * start it turns off debug output for several libraries, starts crash reporting and publishes the
 * application instance. It then creates a shared cached thread pool and configures the image
 * loader and photo picker. getContext, getHelper and getThreadPool expose shared objects to the
 * rest of the app. finishActivity clears per-user caches, closes both database helpers and stops
 * both services. It can schedule LoginActivity to reopen, then kills the process.
 */
package com.meltetra.project.oem;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import cn.finalteam.galleryfinal.CoreConfig;
import cn.finalteam.galleryfinal.FunctionConfig;
import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.ThemeConfig;

import com.android.volley.VolleyLog;
import com.ralsaria.framework2.core.BaseApplication;
import com.ralsaria.framework2.utils.AppCacheUtils;
import com.ralsaria.framework2.utils.AppInitializer;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.android.tpush.XGPushConfig;
import com.meltetra.project.oem.database.DatabaseHelper;
import com.meltetra.project.oem.database.DatabaseManager;
import com.meltetra.project.oem.database.OrmDatabaseHelper;
import com.meltetra.project.oem.activity.login.LoginActivity;
import com.meltetra.project.oem.service.CwaNotifiyService;
import com.meltetra.project.oem.service.ConnectionImpl;
import com.meltetra.project.oem.utils.IgnoreList;
import com.meltetra.project.oem.utils.PresenceCache;
import com.meltetra.project.oem.utils.UILImageLoader;
import com.meltetra.project.oem.utils.UserConfig;
import com.meltetra.project.oem.utils.ImageLoadController;
import com.meltetra.project.oem.utils.organization.OrgXmlHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports go out as JSON in an HTTP PUT to the form URI, with basic-auth login and password.
 */
@ReportsCrashes(
        formUri = "http://203.0.113.10:5984/acra-oem/_design/acra-storage/_update/report",
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT,
        formUriBasicAuthLogin = "CRASH_REPORT_LOGIN",
        formUriBasicAuthPassword = "CRASH_REPORT_PASSWORD"
)
public class BeemApplication extends BaseApplication {
	/**
	 * Null until onCreate runs initCoreState, so getContext returns null for any caller that runs
	 * earlier.
	 */
	private static BeemApplication instance;
    /**
     * A cached pool makes threads on demand and reuses idle ones; nothing in this class shuts it
     * down.
     */
    private ExecutorService threadPool;
	/**
	 * This is created lazily by getHelper and is not set anywhere else in this class, so it is
	 * read through getHelper.
	 */
	private OrmDatabaseHelper dbHelper = null;

	private void initCoreState() {
		instance = this;
        threadPool = Executors.newCachedThreadPool();
	}

	private void initGalleryAndImageLoader() {
		ThemeConfig themeConfig = ThemeConfig.GREEN;

		// Picked photos can be edited, rotated and cropped to a fixed 200 by 200 square.
		FunctionConfig functionConfig = new FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .setEnableRotate(true)
                .setCropSquare(true)
                .setEnablePreview(true)
                .setCropWidth(200)
                .setCropHeight(200)
                .build();

		UILImageLoader imageLoader = new UILImageLoader();
		ImageLoadController imageLoadController = new ImageLoadController(false, true);

		CoreConfig coreConfig = new CoreConfig.Builder(this, imageLoader, themeConfig)
                .setFunctionConfig(functionConfig)
                .setPauseOnScrollListener(imageLoadController)
                .build();

		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
		// Thread.NORM_PRIORITY is 5, so image loading threads run at priority 3, below the UI
		// thread.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		// The memory cache keeps only one decoded size of each image instead of one per requested
		// size.
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
		// 50 * 1024 * 1024 is 52,428,800 bytes of disk cache.
		config.diskCacheSize(50 * 1024 * 1024); // 50 Mb
		// LIFO loads the most recently requested images first, so images for rows now on screen
		// come before those scrolled past.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		ImageLoader.getInstance().init(config.build());
		GalleryFinal.init(coreConfig);
	}

    public static BeemApplication getContext() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes in secondary dex files load
        // during application setup.
        MultiDex.install(this);
    }

	/**
	 * args is used only when it has exactly two items, a key and a value; with any other count the
	 * relaunch intent has no extra.
	 */
	public void finishActivity(boolean exitWithoutLogin, String... args) {
		OrgXmlHelper.reset();
        PresenceCache.getInstance().clear();
		UserConfig.clear();			//clear the user information
		IgnoreList.clear();			//clear the users who is being ignored

        DatabaseManager.reset();	//reset the database manager
		// getHelper creates the ORM helper if it was never opened, so this close can run on a
		// newly made helper.
		DatabaseHelper.getHelper(this).close();
		getHelper().close();	//close all database connections, the database connection will be established when a request comes

        GalleryFinal.cleanCacheFile();
		// Calls the no-argument overload, which this class does not declare.
		finishActivity();

		BeemService.close();		//stop the background service
		Intent service = new Intent(this, BeemService.class);
		Intent workflowService = new Intent(this, CwaNotifiyService.class);
		this.stopService(service);
		this.stopService(workflowService);

		// When exitWithoutLogin is true, no relaunch is scheduled and the login flag is left
		// unchanged.
		if(!exitWithoutLogin) {
			//mark the user as logged out
			AppInitializer.getPrefsHelper().savePref("login_status", false);
			//flag that the user has logged out
			ConnectionImpl.forceLogout = true;

			//re-launch the app and show the login interface
			AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(this, LoginActivity.class);
			// For example, passing ("k", "v") makes LoginActivity receive extra "k" with value
			// "v".
			if(args.length == 2) {
				intent.putExtra(args[0], args[1]);
			}
			// FLAG_UPDATE_CURRENT replaces the extras of any existing pending intent with request
			// code 0 instead of reusing stale ones.
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The alarm fires 500 ms after now, after the process below has been killed; RTC does
			// not wake a sleeping device.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pIntent);
		}

		//kill the process to clean some variables
		android.os.Process.killProcess(android.os.Process.myPid());
	}

    /**
     * The first call creates the helper and later calls return that same object.
     */
    public OrmDatabaseHelper getHelper() {
        if (dbHelper == null)
            dbHelper = OrmDatabaseHelper.getHelper(this);

        return dbHelper;
    }
    
    public ExecutorService getThreadPool() {
    	return threadPool;
    }
	
    @Override
	public void onCreate() {
		super.onCreate();
        // Library debug flags are switched off before crash reporting and the rest of setup start.
        com.apkfuns.logutils.a_2.a = false;
		VolleyLog.DEBUG = false;
        org.jivesoftware.smack.Connection.DEBUG_ENABLED = false;

        // 开启logcat输出，方便debug，发布时请关闭
        XGPushConfig.enableDebug(this, false);

		// ACRA.init reads the @ReportsCrashes settings on this class.
		ACRA.init(this);
		// Set before initGalleryAndImageLoader so the cache folder name is in place before the
		// image code is configured.
		AppCacheUtils.cacheDirName = "oem";

		// initCoreState comes first so getContext and getThreadPool have values before any later
		// setup uses them.
		initCoreState();
		initGalleryAndImageLoader();
	}

}
