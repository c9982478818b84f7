/*
 * Makes links in a TextView respond only to a quick tap. A press on a link selects the link's text
 * and records the time, and the link's onClick runs only if the finger lifts within 500
 * milliseconds. One lazily created shared instance holds that press time for every view that uses
 * it.
 */
package com.meltetra.project.oem.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableLinkMovementMethod extends LinkMovementMethod {
	private static ClickableLinkMovementMethod instance;
	private long lastClickTime;
	
	public static ClickableLinkMovementMethod getInstance() {
		if (instance == null) {
			instance = new ClickableLinkMovementMethod();
		}
		
		return instance;
	}
	
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event ) {
		int action = event.getAction();
		
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
			int x	= (int) event.getX();
			int y	= (int) event.getY();
			
			// Converts the touch point from view coordinates to layout coordinates by removing
			// padding and adding scroll, so the character offset under the finger can be found.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			
			x += widget.getScrollX();
			y += widget.getScrollY();
			
			Layout layout	= widget.getLayout();
			int line		= layout.getLineForVertical(y);
			int off			= layout.getOffsetForHorizontal(line, x);
			
			ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
			
			if(links.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					long currentTimeMillis = System.currentTimeMillis();
					
					// A press at 1000 ms and a release at 1400 ms opens the link; a release at
					// 1600 ms does nothing, but the event is still consumed.
					if(currentTimeMillis - lastClickTime < 500) {
						links[0].onClick(widget);
					}
				} else if(action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
					
					lastClickTime	= System.currentTimeMillis();
				}
				
				return true;
			} else {
				// A touch outside any link clears the selection and leaves the event to the
				// default handling.
				Selection.removeSelection(buffer);
			}
		}
		
		return super.onTouchEvent(widget, buffer, event);
	}
}
