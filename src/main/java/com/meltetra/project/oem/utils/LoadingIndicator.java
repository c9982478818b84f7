/*
 * Shows and hides a loading panel that is part of the activity's own layout, not a dialog, along
 * with its message text and spinner.
 */
package com.meltetra.project.oem.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltetra.project.oem.R;

/**
 * 弹出等待对话框显示隐藏操作方便化
 * 
 * 使用方法：
 * 1.实例化该对象
 * 2.调用show设置
 * 
 */
public class LoadingIndicator {
	// 和该类关联的Activity对象
	private Activity  activity;
	// 加载信息指示器
	private View      loadingBox;
	// 加载类进度指示器
	private ProgressBar progressBar;
	// 加载的文字消息
	private TextView  loadingText;
	
	/**
	 * 构造方法
	 */
	public LoadingIndicator(Activity activity) {
		super();
		
		this.activity = activity;
		
		// The views are looked up only once, here, so the activity's content view must already
		// contain org_loading_box, org_loading_txt and org_loading_processBar. If it doesn't,
		// findViewById returns null and the fields stay null.
		this.initViews();
	}
	
	/** 
	 * 初始化视图控件
	 */
	private void initViews() {
		// 获取进度指示器对象
		loadingBox  = activity.findViewById(R.id.org_loading_box);
		loadingText = (TextView) activity.findViewById(R.id.org_loading_txt);
		progressBar = (ProgressBar) activity.findViewById(R.id.org_loading_processBar);
	}

	/** 
	 * 关闭（隐藏）加载指示器
	 */
	public void dismiss() {
		loadingBox.setVisibility(View.GONE);
	}
	
	/** 
	 * 判断指示器是否显示
	 * @return boolean
	 */
	public boolean isLoading() {
		// Reports only the panel's state; hiding the spinner with setVisibility does not change
		// the result.
		return loadingBox.getVisibility() == View.VISIBLE;
	}
	
	/** 
	 * 显示额外信息
	 * @param message 额外信息
	 */
	public void setMessage(String message) {
		loadingText.setText(message);
	}
	
	/**
	 * 设置进度指示器的显示或隐藏
	 * @param visibility {@link View#VISIBLE}或{@link View#INVISIBLE}
	 */
	public void setVisibility(int visibility) {
		// Changes only the spinner; the panel and its text keep their state.
		progressBar.setVisibility(visibility);
	}
	
	/** 
	 * 显示信息指示器
	 */
	public void show() {
		loadingBox.setVisibility(View.VISIBLE);
	}
}
