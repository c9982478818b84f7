/*
 * Runs the scan as a loop of single pictures. initView builds the CameraManager on the preview and
 * hands it to the viewfinder, so it must run before initData asks for the first frame. Each frame
 * comes back through onFrame. A camera failure ends the screen. A picture with no readable code
 * asks for another. A read code opens ScanlifeActivity and closes this screen.
 */
package com.meltetra.project.oem.activity.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.HybridBinarizer;
import com.ralsaria.framework2.core.BaseActivity;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.ScanlifeActivity;
import com.meltetra.project.oem.activity.zxing.camera.CameraManager;
import com.meltetra.project.oem.activity.zxing.view.ViewfinderResultPointAdapter;
import com.meltetra.project.oem.activity.zxing.view.ViewfinderView;

import java.util.EnumMap;
import java.util.Map;

/**
 * Scans the clock-in QR code (extra "whereFrom": 1 on duty, 2 off duty): the ViewfinderView over the camera's
 * preview, each frame decoded inside the framing rectangle, and the code's text, without "http://", handed to
 * ScanlifeActivity (extras "url", "whereFrom").
 */
public class CaptureActivity extends BaseActivity implements CameraManager.FrameCallback {

	private CameraManager cameraManager;
	private ImageView previewView;
	private ViewfinderView viewfinderView;

	public CaptureActivity() {
		super(R.layout.activity_capture);
	}

	@Override
	public int getTitleName() {
		return R.string.scan_qr;
	}

	@Override
	public void initView() {
		previewView = (ImageView) findViewById(R.id.preview_view);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		cameraManager = new CameraManager(previewView);
		viewfinderView.setCameraManager(cameraManager);
	}

	@Override
	public void initData() {
		cameraManager.requestFrame(this);
	}

	@Override
	public void onFrame(Bitmap frame) {
		if (frame == null) {
			Toast.makeText(this, R.string.scan_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		previewView.setImageBitmap(frame);
		viewfinderView.drawViewfinder();
		// Hints are built again for each frame, so the result points the decoder finds are drawn
		// on the viewfinder.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderResultPointAdapter(viewfinderView));
		String text;
		try {
			// buildLuminanceSource reads the bitmap CameraManager stored before calling back, the
			// same one as frame, cropped to the framing rectangle, so only that square is decoded.
			text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					cameraManager.buildLuminanceSource())), hints).getText();
		} catch (NotFoundException e) {
			Toast.makeText(this, R.string.scan_failed, Toast.LENGTH_SHORT).show();
			// After the toast the camera opens again, so the loop goes on until a code is read or
			// the camera fails.
			cameraManager.requestFrame(this);
			return;
		}
		// Scaled from preview to frame pixels: an 800x1280 preview gives side
		// min(max(500,240),800)=500 at (150,390); a 1600x2560 frame doubles that to
		// (300,780,1300,1780).
		Rect code = cameraManager.getFramingRectInPreview();
		viewfinderView.drawResultBitmap(Bitmap.createBitmap(frame, code.left, code.top, code.width(), code.height()));
		Intent intent = new Intent(this, ScanlifeActivity.class);
		intent.putExtra("url", text.startsWith("http://") ? text.substring(7) : text);
		// A caller that set no "whereFrom" is treated as on duty (1).
		intent.putExtra("whereFrom", getIntent().getIntExtra("whereFrom", 1));
		startActivity(intent);
		finish();
	}
}
