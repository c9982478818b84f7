/*
 * Stand-in for the support library's SwipeRefreshLayout (android.support.v4.widget), which r7 lacks and
 * whose newer releases are served only by Google's own repository. A container for one scrolling child:
 * pulling down past a threshold while the child is at its top turns refreshing on and calls the listener;
 * while refreshing, a ring in the first colour of the scheme is drawn at the top.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    private final float pullThreshold;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean pulling;
    private float downY;
    private float pulled;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = 64 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(Color.DKGRAY);
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** The ring takes the first colour given. */
    public void setColorSchemeResources(int... colorResIds) {
        if (colorResIds.length > 0) {
            ringPaint.setColor(getResources().getColor(colorResIds[0], getContext().getTheme()));
            invalidate();
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows or hides the refreshing state; unlike a pull, it does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    private boolean childAtTop() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child == null || !child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || !childAtTop()) {
            pulling = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) {
                    pulling = true;
                }
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulled = 0;
                return childAtTop();
            case MotionEvent.ACTION_MOVE:
                pulled = ev.getY() - downY;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                pulled = ev.getY() - downY;
                pulling = false;
                if (pulled > pullThreshold) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                pulled = 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                pulled = 0;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // While refreshing, the ring here is a fixed 270-degree arc, redrawn only on invalidate,
        // unlike the support library's spinner, which keeps animating until refreshing is turned
        // off.
        if (refreshing || pulled > touchSlop) {
            float radius = pullThreshold / 4;
            float sweep = refreshing ? 270 : 270 * Math.min(1f, pulled / pullThreshold);
            canvas.drawArc(getWidth() / 2f - radius, radius, getWidth() / 2f + radius, 3 * radius,
                    -90, sweep, false, ringPaint);
        }
    }
}
