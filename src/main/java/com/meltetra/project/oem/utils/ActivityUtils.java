/*
 * Screen helpers for activities; the width is stored once and then used for sizes that are
 * proportions of the screen.
 */
package com.meltetra.project.oem.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Window;

/**
 * 界面相关的工具：屏幕宽度（首页启动时记下）、标题栏、屏幕方向
 */
public class ActivityUtils {
	/**
	 * Stays 0 until setScreenWidth runs, so getScreenScale returns 0 before that.
	 */
	private static int screenWidth;

	/** 记下屏幕宽度，供按比例计算控件宽度 */
	public static void setScreenWidth(Activity activity) {
		screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
	}

	/** 屏幕宽度的 scale 倍（像素） */
	public static int getScreenScale(float scale) {
		// The product is cut down to a whole number, e.g. 1080 × 0.33 = 356.4 gives 356.
		return (int) (screenWidth * scale);
	}

	public static void hideTitleBar(Activity activity) {
		// Android accepts window features only before the activity's content is set.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static void setScreenVertical(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
