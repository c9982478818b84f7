/*
 * Adds no behaviour to ViewPager; the constructor only passes the context and layout attributes
 * on.
 */
package com.meltetra.project.oem.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 首页的页面容器（消息、联系人、办公）
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
