/*
 * Remembers the row under the down event. Once a sideways drag passes the touch slop, it scrolls
 * that row's content left by the right area's width or back to zero. The list then keeps the
 * gesture and cancels its own press handling. hidden resets a row the same way a right drag does.
 */
package com.meltetra.project.oem.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 可左滑显示右侧区域（删除）的列表：每行的右侧区域宽 getRightViewWidth()，
 * 左滑时整行滚出右侧区域，右滑或 hidden() 时收回
 */
public class SwipeListView extends ListView {
	private final int rightViewWidth;
	private final int touchSlop;
	private float downX;
	private View touchedRow;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 80 dp in pixels, for example 240 at density 3.
		rightViewWidth = (int) (80 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getRightViewWidth() {
		return rightViewWidth;
	}

	/** 收回该行的右侧区域 */
	public void hidden(View row) {
		row.scrollTo(0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			// pointToPosition gives an adapter position, while getChildAt counts visible children,
			// so the first visible position is subtracted.
			touchedRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			// Only a drag wider than the touch slop counts, so small jitter in a tap leaves the
			// row alone. A left drag (dx below zero) opens the row and a right drag closes it.
			if (touchedRow != null && Math.abs(dx) > touchSlop) {
				touchedRow.scrollTo(dx < 0 ? rightViewWidth : 0, 0);
				// the list keeps the drag: the pager leaves it to the list, and the row is not tapped
				getParent().requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
}
