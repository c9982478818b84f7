package com.meltetra.project.oem.activity.zxing.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.zxing.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial transparency
 * outside it, as well as the laser scanner animation and result points.
 */
public final class ViewfinderView extends View {

	/**
	 * Cap on queued candidate points. Past it, addPossibleResultPoint trims the list to the newest
	 * MAX_RESULT_POINTS / 2 (10).
	 */
	private static final int MAX_RESULT_POINTS = 20;
	private static final int POINT_SIZE = 6;

	private CameraManager cameraManager;
	private final Paint paint;
	private Bitmap resultBitmap;
	private final int maskColor;
	private final int resultColor;
	private final int frameColor;
	private final int laserColor;
	private final int resultPointColor;
	private List<ResultPoint> possibleResultPoints;
	private List<ResultPoint> lastPossibleResultPoints;

	// Scan line bitmap and its source/destination rects.
	private Bitmap laserBitmap;
	private Rect laserSrcRect, laserDestRect;
	private int laserWidth, laserHeight;

	private int laserLineTop = 0;
	private boolean isInit = false;
	private int innerRectBottom;
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
	private int scannerAlphaIndex = 0;

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Initialize these once for performance rather than calling them every
		// time in onDraw().
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources resources = getResources();

		laserBitmap = BitmapFactory.decodeResource(resources, R.drawable.qrcode_scan_line);
		laserWidth = laserBitmap.getWidth();
		laserHeight = laserBitmap.getHeight();
		// The source rect covers the whole scan-line bitmap. The destination rect, built per
		// frame, stretches it to the frame's width at the bitmap's own height.
		laserSrcRect = new Rect(0, 0, laserWidth, laserHeight);

		maskColor = resources.getColor(R.color.viewfinder_mask);
		resultColor = resources.getColor(R.color.result_view);
		frameColor = resources.getColor(R.color.viewfinder_frame);
		laserColor = resources.getColor(R.color.viewfinder_laser);
		resultPointColor = resources.getColor(R.color.possible_result_points);
		scannerAlphaIndex = 0;
		possibleResultPoints = new ArrayList<ResultPoint>(5);
		lastPossibleResultPoints = null;
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (cameraManager == null) {
			return; // not ready yet, early draw before done configuring
		}
		Rect frame = cameraManager.getFramingRect();
		Rect previewFrame = cameraManager.getFramingRectInPreview();
		// Both rects are needed: frame to draw into, and previewFrame to scale result points from
		// preview coordinates.
		if (frame == null || previewFrame == null) {
			return;
		}
		// The line position is seeded from the first valid frame only. The wrap check below always
		// uses the current frame.
		if (!isInit) {
			isInit = true;
			laserLineTop = frame.top;
			innerRectBottom = frame.bottom;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(resultBitmap != null ? resultColor : maskColor);
		// These four bands tile the area outside frame. The side and bottom bands start one pixel
		// past frame.right and frame.bottom, and the side bands run to frame.bottom + 1.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		if (resultBitmap != null) {
			// Draw the opaque result bitmap over the scanning rectangle
			paint.setAlpha(255);
			canvas.drawBitmap(resultBitmap, null, frame, paint);
		} else {
			// Draw the scan line bitmap, moving it down on every frame to show
			// decoding is active

			/*
			 * 获取中间线的Y坐标，让线条移动起来
			 */
			laserLineTop = laserLineTop + 8;
			// The line moves 8 px per draw and jumps back to frame.top once it reaches
			// frame.bottom. With 80 ms redraws and a 400 px frame, one sweep is 50 draws, about 4
			// s.
			if (laserLineTop >= frame.bottom) {
				laserLineTop = frame.top;
			}
			laserDestRect = new Rect(frame.left, laserLineTop, frame.right, laserLineTop + laserHeight);
			canvas.drawBitmap(laserBitmap, laserSrcRect, laserDestRect, null);

			// 扫描框四角
			int defWidth = 15;
			// Corner marks are L shapes of two bars, 10 px thick and 50 px long, inset defWidth
			// (15 px) from each frame edge.
			paint.setColor(frameColor);
			canvas.drawRect(frame.left + defWidth, frame.top + defWidth, frame.left + defWidth + 10, frame.top + 50
					+ defWidth, paint);
			canvas.drawRect(frame.left + defWidth, frame.top + defWidth, frame.left + defWidth + 50, frame.top
					+ defWidth + 10, paint);
			canvas.drawRect(frame.right - defWidth - 10, frame.top + defWidth, frame.right - defWidth + 1, frame.top
					+ defWidth + 50, paint);
			canvas.drawRect(frame.right - defWidth - 50, frame.top + defWidth, frame.right - defWidth, frame.top
					+ defWidth + 10, paint);
			canvas.drawRect(frame.left + defWidth, frame.bottom - defWidth - 49, frame.left + defWidth + 10, frame.bottom
					- defWidth + 1, paint);
			canvas.drawRect(frame.left + defWidth, frame.bottom - defWidth - 10, frame.left + defWidth + 50, frame.bottom
					- defWidth + 1, paint);
			canvas.drawRect(frame.right - defWidth - 10, frame.bottom - defWidth - 49, frame.right - defWidth + 1,
					frame.bottom - defWidth + 1, paint);
			canvas.drawRect(frame.right - defWidth - 50, frame.bottom - defWidth - 10, frame.right - defWidth,
					frame.bottom - defWidth + 1, paint);

			// Maps preview coordinates onto the on-screen frame. A 600 px frame over a 300 px
			// preview gives 2.0, so a point at x=40 draws at frame.left + 80.
			float scaleX = frame.width() / (float) previewFrame.width();
			float scaleY = frame.height() / (float) previewFrame.height();

			// Take both lists, then swap in a fresh list. Points added while drawing go to the new
			// batch. The drawn batch becomes "last" and shows once more, faded, on the next frame.
			List<ResultPoint> currentPossible = possibleResultPoints;
			List<ResultPoint> currentLast = lastPossibleResultPoints;
			int frameLeft = frame.left;
			int frameTop = frame.top;
			// With no new points, the faded batch is dropped, so old points vanish after one
			// frame.
			if (currentPossible.isEmpty()) {
				lastPossibleResultPoints = null;
			} else {
				possibleResultPoints = new ArrayList<ResultPoint>(5);
				lastPossibleResultPoints = currentPossible;
				paint.setAlpha(255);
				paint.setColor(resultPointColor);
				// Lock the list being drawn, since addPossibleResultPoint may still hold this
				// reference and add to it.
				synchronized (currentPossible) {
					for (ResultPoint point : currentPossible) {
						canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop
								+ (int) (point.getY() * scaleY), POINT_SIZE, paint);
					}
				}
			}
			if (currentLast != null) {
				// The previous batch is drawn at half alpha and half the radius.
				paint.setAlpha(127);
				paint.setColor(resultPointColor);
				synchronized (currentLast) {
					float radius = POINT_SIZE / 2.0f;
					for (ResultPoint point : currentLast) {
						canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX), frameTop
								+ (int) (point.getY() * scaleY), radius, paint);
					}
				}
			}
			// Request another update at the animation interval, but only
			// repaint the laser line,
			// not the entire viewfinder mask.
			postInvalidateDelayed(80, frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	/**
	 * Returns to live scanning. The field is cleared before recycle so onDraw never draws a
	 * recycled bitmap. Callers must not use the bitmap after this.
	 */
	public void drawViewfinder() {
		Bitmap resultBitmap = this.resultBitmap;
		this.resultBitmap = null;
		if (resultBitmap != null) {
			resultBitmap.recycle();
		}
		invalidate();
	}

	/**
	 * Draw a bitmap with the result points highlighted instead of the live
	 * scanning display.
	 * 
	 * @param barcode
	 *            An image of the decoded barcode.
	 */
	public void drawResultBitmap(Bitmap barcode) {
		// The view keeps this bitmap until drawViewfinder recycles it. The laser animation stops,
		// because only the scanning branch posts the next redraw.
		resultBitmap = barcode;
		invalidate();
	}

	/**
	 * Adds under the list's own lock. At 21 points the oldest 11 are removed, leaving the newest
	 * 10.
	 */
	public void addPossibleResultPoint(ResultPoint point) {
		List<ResultPoint> points = possibleResultPoints;
		synchronized (points) {
			points.add(point);
			int size = points.size();
			if (size > MAX_RESULT_POINTS) {
				// trim it
				points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
			}
		}
	}

}
