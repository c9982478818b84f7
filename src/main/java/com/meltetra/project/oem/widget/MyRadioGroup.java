/*
 * Wraps the RadioGroup callback so that a listener receives this MyRadioGroup instead of a plain
 * RadioGroup.
 */
package com.meltetra.project.oem.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * 单选组：选中项改变时以本控件回调
 */
public class MyRadioGroup extends RadioGroup {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
		// A null listener clears the platform callback instead of wrapping null, which would fail
		// on the next check change.
		super.setOnCheckedChangeListener(listener == null ? null : new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				listener.onCheckedChanged(MyRadioGroup.this, checkedId);
			}
		});
	}
}
