/*
 * Previews a picture given by its file path and lets the user rotate it, crop it and send it back
 * to the caller. Compressing, rotating and saving run as PictureTask jobs on a single-thread
 * executor, and their results return to the UI thread through PictureHandler message codes: 1
 * redraws, 2 shows the first load and enables the buttons, 3 starts the crop, and 4 returns the
 * result. A path ending in ".gif" that opens as a GIF shows a toast and leaves the screen. The
 * result carries the final path under "fasongtupianpath".
 */
package com.meltetra.project.oem.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import image.view.zoom.support.ZoomAttacher;

import com.ralsaria.framework2.core.BaseActivity;
import com.meltetra.project.oem.R;
import com.meltetra.project.oem.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class HandlePictureActivity extends BaseActivity
		implements View.OnClickListener {
	private GifImageView imageView;
	
	private String imagePath;
	private Bitmap bitmap;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * messages sent from the worker are handled on the UI thread.
	 */
	private Handler handler = new PictureHandler(this);
	private ExecutorService executor;
	private Matrix matrix = new Matrix();
	private Drawable gifDrawable = null;

	public HandlePictureActivity() {
		super(R.layout.activity_handle_picture);
	}

	/**
	 * The path goes under "lujing", and the caller receives the result for requestCode.
	 */
	public static void startHandlePicActivity(BaseActivity activty,
			String path, int requestCode) {
		Intent intent = new Intent(activty, HandlePictureActivity.class);
		intent.putExtra("lujing", path);
		activty.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void setupActionBar() {
		getSupportActionBar().hide();
	}

	@Override
	public int getTitleName() {
		return 0;
	}

	@Override
	public void initData() {
		imagePath = getIntent().getStringExtra("lujing");
		
		// GIFs are detected only by the file suffix.
		if (imagePath.endsWith(".gif")) {
			try {
				gifDrawable = new GifDrawable(imagePath);
				if(gifDrawable != null) {
					Toast.makeText(this, R.string.send_gif_not_support, Toast.LENGTH_LONG).show();
					this.onBackPressed();
			        return;
				}
			} catch (IOException ignore) {
			}
		}

		// Uses the executor created in initView, so initView must have run before this point.
		if (gifDrawable == null)
			executor.execute(new PictureTask(PictureAction.compress));

	}

	@Override
	public void initView() {
		// One thread, so rotations, crop and send run one after another on the same bitmap.
		executor = Executors.newSingleThreadExecutor();
		
		imageView = (GifImageView) findViewById(R.id.image_area);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3 is the request code cropImage uses; with return-data set, the cropped bitmap comes
        // back in the "data" extra and only replaces what is shown, leaving imagePath unchanged
        // until send saves it.
        if (resultCode == RESULT_OK && requestCode == 3) {
        	Bundle extras = data.getExtras();
        	bitmap = extras.getParcelable("data");
        	showBitmap();
        }
		
	}

	private void rotateClockwise() {
		rotate(90);
	}

	private void rotateAnticlockwise() {
		rotate(-90);
	}

	/**
	 * Runs on the worker thread. setRotate resets the matrix each time, but the bitmap is
	 * replaced, so turns accumulate: two clockwise turns give 180 degrees, and a 480x800 bitmap
	 * becomes 800x480 after one turn.
	 */
	private void rotate(int degrees) {
		// 设置旋转角度
		matrix.setRotate(degrees);
		// 重新绘制Bitmap
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		// The view may only be touched on the UI thread, so the redraw is posted as message 1.
		handler.sendEmptyMessage(1);
	}

	private void cropImage(String path) {
		// Hands the saved file to the system crop action with a 1:1 frame and 150x150 output; the
		// answer arrives in onActivityResult.
		Uri uri = Uri.fromFile(new File(path));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");  
        intent.putExtra("aspectX", 1);// 裁剪框比例  
        intent.putExtra("aspectY", 1);  
        intent.putExtra("outputX", 150);// 输出图片大小  
        intent.putExtra("outputY", 150);  
        intent.putExtra("return-data", true);  
        startActivityForResult(intent, 3);
	}

	private void sendResult() {
		// Reuses the launching intent and adds the final path to it.
		Intent intent = getIntent();
		intent.putExtra("fasongtupianpath", imagePath);
		setResult(RESULT_OK, intent);
		onBackPressed();
	}

	private void bindClickListeners() {
		findViewById(R.id.jianqie).setOnClickListener(this);
		findViewById(R.id.imagespin1).setOnClickListener(this);
		findViewById(R.id.imagespin2).setOnClickListener(this);
		findViewById(R.id.fasong).setOnClickListener(this);
	}
	
	private void showLoadedPicture() {
		showBitmap();
		// Zoom is attached only to bitmaps wider than 200 pixels.
		if(bitmap.getWidth() > 200) new ZoomAttacher(imageView).update();
		// The buttons are bound only here, so no action can run before a bitmap has loaded.
		bindClickListeners();
	}
	
	private void showBitmap() {
		imageView.setImageBitmap(bitmap);
	}

	private static class PictureHandler extends Handler {
		private HandlePictureActivity activity;

		public PictureHandler(HandlePictureActivity activty) {
			this.activity = activty;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				activity.showBitmap();
				break;
			case 3:
				String path = msg.getData().getString("param");
				activity.cropImage(path);
				break;
			case 2:
				activity.showLoadedPicture();
				break;
			case 4:
				activity.sendResult();
				break;
			}
		}
	}

	private class PictureTask implements Runnable {
		private PictureAction action;

		public PictureTask(PictureAction action) {
			this.action = action;
		}

		@Override
		public void run() {
			switch (action) {
			case clockwise:
				rotateClockwise();
				break;
			case anticlockwise:
				rotateAnticlockwise();
				break;
			case compress:
				// Returns the path of a compressed copy, or null; on null nothing is shown and the
				// buttons stay unbound.
				imagePath = BitmapUtils.compressBitmap(app, imagePath, 480, 800, true);
				if (imagePath != null) {
					bitmap = BitmapUtils.getSDCardBitmap(imagePath);
					handler.sendEmptyMessage(2);
				}
				break;
			case cropping:
				// Crops a saved copy of the current bitmap, so rotations already made are kept.
				String path = BitmapUtils.saveBitmap(app, bitmap);
				if(path != null) {
					Message msg = handler.obtainMessage();
					msg.what = 3;
					Bundle data = new Bundle();
					data.putString("param", path);
					msg.setData(data);
					handler.sendMessage(msg);
				}
				break;
			case send:
				// imagePath now points to the saved bitmap, so the returned path includes any
				// rotation and crop.
				imagePath = BitmapUtils.saveBitmap(app, bitmap);
				if(imagePath != null) {
					handler.sendEmptyMessage(4);
				}
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jianqie:
			executor.execute(new PictureTask(PictureAction.cropping));
			break;
		case R.id.imagespin1:
			executor.execute(new PictureTask(PictureAction.clockwise));
			break;
		case R.id.imagespin2:
			executor.execute(new PictureTask(PictureAction.anticlockwise));
			break;
		case R.id.fasong:
			// A GIF is returned by its original path without being saved again.
			if(gifDrawable == null) {
				executor.execute(new PictureTask(PictureAction.send));
			} else {
				sendResult();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Queued tasks still finish, but no new ones are accepted.
		executor.shutdown();
		super.onDestroy();
	}
	
	enum PictureAction {
		clockwise, anticlockwise, compress, cropping, send
	}
}
