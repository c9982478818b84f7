package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import image.view.zoom.support.ZoomAttacher;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ralsaria.framework2.core.BaseActivity;
import com.ralsaria.framework2.utils.AppCacheUtils;
import com.meltetra.project.oem.R;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Shows one picture full screen, zoomable. is_webview "0": img_url is a file name in the image
 * cache (a chat picture); "1": img_url is the address of a web page's picture.
 */
public class BigImageActivity extends BaseActivity {
	private GifImageView imageView;
	private ZoomAttacher attacher;

	public BigImageActivity() {
		super(R.layout.activity_big_image);
	}

	public static void startImageActivity(Context context, String image, String isWebview) {
		Intent intent = new Intent(context, BigImageActivity.class);
		intent.putExtra("img_url", image);
		intent.putExtra("is_webview", isWebview);
		context.startActivity(intent);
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
	public void initView() {
		imageView = (GifImageView) findViewById(R.id.image_big);
		attacher = new ZoomAttacher(imageView);
	}

	@Override
	public void initData() {
		String image = getIntent().getStringExtra("img_url");
		if ("1".equals(getIntent().getStringExtra("is_webview"))) {
			ImageLoader.getInstance().loadImage(image, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					imageView.setImageBitmap(loadedImage);
					attacher.update();
				}
			});
		} else {
			File file = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.images), image);
			try {
				imageView.setImageDrawable(new GifDrawable(file));
			} catch (IOException e) {
				imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			}
			attacher.update();
		}
	}
}
