package com.meltetra.project.oem.activity.zxing.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;

import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.util.List;

import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

/**
 * The capture screen's camera. Each frame is a picture the camera takes through GalleryFinal (under the phone,
 * the picture handed over with pick), shown stretched over the preview view. The framing rectangle is a square
 * in the middle of the preview; in the preview's frame it covers the same part of the picture.
 */
public final class CameraManager {

	/** Gets each frame the camera takes, or null when it took none. */
	public interface FrameCallback {
		void onFrame(Bitmap frame);
	}

	private static final int REQUEST_FRAME = 1;
	private static final int MIN_FRAME_SIZE = 240;

	private final View preview;
	private Bitmap frame;

	public CameraManager(View preview) {
		this.preview = preview;
	}

	public void requestFrame(final FrameCallback callback) {
		GalleryFinal.openCamera(REQUEST_FRAME, new GalleryFinal.OnHanlderResultCallback() {
			@Override
			public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
				frame = BitmapFactory.decodeFile(resultList.get(0).getPhotoPath());
				callback.onFrame(frame);
			}

			@Override
			public void onHanlderFailure(int requestCode, String errorMsg) {
				callback.onFrame(null);
			}
		});
	}

	/** The square to hold the code in, on the preview; null before the preview is laid out. */
	public Rect getFramingRect() {
		int width = preview.getWidth();
		int height = preview.getHeight();
		if (width == 0 || height == 0) {
			return null;
		}
		int shorter = Math.min(width, height);
		int side = Math.min(Math.max(shorter * 5 / 8, MIN_FRAME_SIZE), shorter);
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	/** The framing rectangle in the frame's pixels (the preview's own before the first frame). */
	public Rect getFramingRectInPreview() {
		Rect rect = getFramingRect();
		if (rect == null || frame == null) {
			return rect;
		}
		float scaleX = frame.getWidth() / (float) preview.getWidth();
		float scaleY = frame.getHeight() / (float) preview.getHeight();
		return new Rect((int) (rect.left * scaleX), (int) (rect.top * scaleY), (int) (rect.right * scaleX),
				(int) (rect.bottom * scaleY));
	}

	/** The frame's pixels inside the framing rectangle, for the decoder. */
	public LuminanceSource buildLuminanceSource() {
		Rect rect = getFramingRectInPreview();
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		return new RGBLuminanceSource(width, height, pixels).crop(rect.left, rect.top, rect.width(), rect.height());
	}
}
