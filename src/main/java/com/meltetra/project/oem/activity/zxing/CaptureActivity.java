package com.meltetra.project.oem.activity.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ralsaria.framework2.core.BaseActivity;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.activity.ScanlifeActivity;

import java.util.List;

import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

/**
 * Reads the clock-in QR code (extra "whereFrom": 1 on duty, 2 off duty) from a picture of it and
 * hands its text, without "http://", to ScanlifeActivity (extras "url", "whereFrom").
 */
public class CaptureActivity extends BaseActivity {

	private static final int REQUEST_PICTURE = 1;

	public CaptureActivity() {
		super(R.layout.activity_capture);
	}

	@Override
	public int getTitleName() {
		return R.string.scan_qr;
	}

	@Override
	public void initView() {
		findViewById(R.id.btn_scan_picture).setOnClickListener(this);
	}

	@Override
	public void initData() {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_scan_picture) {
			GalleryFinal.openGallerySingle(REQUEST_PICTURE, new PictureCallback());
		}
	}

	private class PictureCallback implements GalleryFinal.OnHanlderResultCallback {

		@Override
		public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
			String text = decode(resultList.get(0).getPhotoPath());
			if (text == null) {
				Toast.makeText(CaptureActivity.this, R.string.scan_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(CaptureActivity.this, ScanlifeActivity.class);
			intent.putExtra("url", text.startsWith("http://") ? text.substring(7) : text);
			intent.putExtra("whereFrom", getIntent().getIntExtra("whereFrom", 1));
			startActivity(intent);
			finish();
		}

		@Override
		public void onHanlderFailure(int requestCode, String errorMsg) {
			Toast.makeText(CaptureActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	private static String decode(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
