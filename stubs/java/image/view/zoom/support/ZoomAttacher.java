/*
 * Stand-in for the ZoomAttacher (image.view.zoom.support) of a zoomable-image library that no registry
 * reachable here serves. Attached to an ImageView, it fits the picture into the view, centred, and lets the
 * user pinch to zoom (1x to 4x), drag the zoomed picture (kept from leaving gaps at its edges) and
 * double-tap to zoom in 2x or back out. update() fits the picture shown now; a new picture or view size is
 * fitted at the next layout.
 */
package image.view.zoom.support;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    private static final float MAX_SCALE = 4f;

    private final ImageView view;
    private final Matrix base = new Matrix();
    private final Matrix user = new Matrix();
    private final Matrix shown = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private Drawable fitted;
    private int fittedWidth, fittedHeight;

    public ZoomAttacher(ImageView imageView) {
        view = imageView;
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setOnTouchListener(this);
        view.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = userScale();
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                user.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                user.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (userScale() > 1f) user.reset();
                else user.setScale(2f, 2f, e.getX(), e.getY());
                apply();
                return true;
            }
        });
    }

    /** Fits the picture the view shows now into it, centred, and drops any zoom. */
    public void update() {
        fitted = view.getDrawable();
        fittedWidth = view.getWidth();
        fittedHeight = view.getHeight();
        base.reset();
        user.reset();
        if (fitted != null && fitted.getIntrinsicWidth() > 0 && fitted.getIntrinsicHeight() > 0) {
            base.setRectToRect(new RectF(0, 0, fitted.getIntrinsicWidth(), fitted.getIntrinsicHeight()),
                    new RectF(0, 0, fittedWidth, fittedHeight), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (view.getDrawable() != fitted || view.getWidth() != fittedWidth || view.getHeight() != fittedHeight) update();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private float userScale() {
        float[] values = new float[9];
        user.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Shows base then user, after moving the picture so that it leaves no gap it could fill. */
    private void apply() {
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            shown.set(base);
            shown.postConcat(user);
            shown.mapRect(rect);
            user.postTranslate(shift(rect.left, rect.right, view.getWidth()), shift(rect.top, rect.bottom, view.getHeight()));
        }
        shown.set(base);
        shown.postConcat(user);
        view.setImageMatrix(shown);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) return (size - end - start) / 2;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
