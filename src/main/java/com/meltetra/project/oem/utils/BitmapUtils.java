/*
 * Decodes local pictures at a reduced size, turns them upright by their EXIF orientation, and
 * saves bitmaps as JPEG files with random names in the app's photos folder. It also builds the
 * system intents for dialing, mail, camera, gallery and square cropping. The camera intent, the
 * crop fallback and decoding with a null path all use one temps-folder file, temp_image.jpg. A
 * picture taken through invokeCamera can therefore be read back by passing null to getSmallBitmap
 * or getLargeBitmap, or to startPhotoZoom. The crop result comes back as a "data" extra, which
 * savePic turns into a file.
 */
package com.meltetra.project.oem.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.ralsaria.framework2.core.BaseApplication;
import com.ralsaria.framework2.utils.AppCacheUtils;
import com.ralsaria.framework2.utils.AppCacheUtils.FolderType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
	
	/**
	 * Uses the larger of the rounded height and width ratios so that both sides fit the request.
	 * For a 3000 by 4000 picture and a 480 by 800 request, heights give 5 and widths round 6.25 to
	 * 6, so 6 is used. Pictures already within bounds keep 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width  = options.outWidth;
		
		int inSampleSize = 1;
		
		if ((height > reqHeight) || (width > reqWidth)) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio  = Math.round((float) width / (float) reqWidth);
			
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}
		
		return inSampleSize;
	}
	
	/**
	 * 读取图片属性：旋转的角度
	 * @param path 图片绝对路径
	 * @return degree 旋转的角度
	 */
	private static int readPictureDegree(String path) {
		// Stays 0 for normal, mirrored or unknown orientations, and when the EXIF data can't be
		// read.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return degree;
	}
	
	/**
	 * 旋转图片
	 * @param bitmap  原图
	 * @param degrees 旋转角度
	 * @return Bitmap 旋转角度后的图片
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null) {
			return null;
		}
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		Matrix matrix = new Matrix();
		// createBitmap with this matrix returns a rotated bitmap; for 90 or 270 degrees its width
		// and height swap.
		matrix.postRotate(degrees);
		
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}
	
	private static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
		Bitmap bitmap;
		
		// A null path stands for the picture taken through invokeCamera, which the camera writes
		// to this same temps file.
		if (pathName == null) {
			String temps  = AppCacheUtils.getPathByFolderType(FolderType.temps);
			File tempFile = new File(temps, "temp_image.jpg");
			
			pathName = tempFile.getPath();
		}
		
		final Options options = new Options();
		// The first pass only fills in the dimensions without allocating pixels, so the sample
		// size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// decodeFile returns null for a missing or undecodable file, and that null is passed on
		// unrotated.
		bitmap = BitmapFactory.decodeFile(pathName, options);
		
		// 如果bitmap不为空，则进行下一步的处理，否则直接返回为空
		if (bitmap != null) {
			// 根据指定的图片路径，获取该图片的旋转角度
			int degree = readPictureDegree(pathName);
			// 将图片按照某个角度进行旋转
			bitmap = rotateBitmap(bitmap, degree);
		}
		
		return bitmap;
	}
	
	/** 
	 * 保存方法
	 */
	public static File bitmap2File(Bitmap bitmap) {
		File file = null;
		
		try {
			// Each call writes a new file under a random UUID name, so earlier saves are not
			// overwritten.
			String fileName = UuidUtils.getUUID() + ".jpg";
			String photos   = AppCacheUtils.getPathByFolderType(FolderType.photos);
			
			file = new File(photos, fileName);
			
			file.createNewFile();
			
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// The bitmap is compressed to JPEG at quality 70 in memory first, then written to the
			// file in one write.
			bitmap.compress(CompressFormat.JPEG, 70, output);
			byte[] buffer = output.toByteArray();
			
			FileOutputStream fileOutput = new FileOutputStream(file);
			fileOutput.write(buffer);
			fileOutput.flush();
			fileOutput.close();
		} catch (IOException exception) {
			exception.printStackTrace();
			// On an I/O failure the caller gets null instead of the file reference.
			file = null;
		}
		
		return file;
	}
	
	/**
	 * Saves a copy of the picture, scaled down to about maxWidth by maxHeight, among the photos.
	 * @param upright whether the copy is turned by the picture's EXIF orientation
	 * @return the copy's path, or null when the picture can't be read or saved
	 */
	public static String compressBitmap(BaseApplication app, String pathName, int maxWidth, int maxHeight, boolean upright) {
		Bitmap bitmap = decodeSampledBitmap(pathName, maxWidth, maxHeight);
		// decodeSampledBitmap has already turned the picture by its EXIF degree, so rotating by
		// the negative of that degree undoes the turn when upright is false.
		if (bitmap != null && !upright) {
			bitmap = rotateBitmap(bitmap, -readPictureDegree(pathName));
		}
		return bitmap == null ? null : saveBitmap(app, bitmap);
	}

	/** Reads the picture at the path as it is, or null. */
	public static Bitmap getSDCardBitmap(String pathName) {
		// Full-size decode with no sampling and no rotation, so memory use grows with the
		// picture's full pixel count.
		return BitmapFactory.decodeFile(pathName);
	}

	/** Saves the bitmap among the photos; returns its path, or null when it can't be saved. */
	public static String saveBitmap(BaseApplication app, Bitmap bitmap) {
		File file = bitmap2File(bitmap);
		return file == null ? null : file.getPath();
	}

	/**
	 * 获取大图
	 * 
	 * @param pathName
	 * @return
	 */
	public static Bitmap getLargeBitmap(String pathName) {
		return decodeSampledBitmap(pathName, 1000, 1000);
	}
	
	/**
	 * 获取图片的绝对路径
	 * @param context 上下文信息
	 * @param imageUri 根据Uri获取图片绝对路径
	 * @return path 图片绝对路径
	 */
	public static String getPathFromUri(Context context, Uri imageUri) {
		// Queries the DATA column, which holds the file path for media-store URIs.
		CursorLoader loader	= new CursorLoader(context, imageUri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
		Cursor         cursor	= loader.loadInBackground();
		
		if (cursor == null) {
			String uriText	= imageUri.toString();
			String prefix	= "file:///";
			
			if (uriText.contains(prefix)) {
				return uriText.substring(prefix.length() - 1);
			} else {
				return null;
			}
		}
		
		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		// Only the first row is read, and the cursor is closed before returning.
		cursor.moveToFirst();
		String path = cursor.getString(columnIndex);
		cursor.close();
		
		return path;
	}
	
	/**
	 * 获取小图
	 * 
	 * @param pathName
	 * @return
	 */
	public static Bitmap getSmallBitmap(String pathName) {
		return decodeSampledBitmap(pathName, 480, 800);
	}
	
	/** 
	 * 打开系统拨号界面
	 * @param   targetActivity 上下文环境
	 * @param   phoneNumber 电话号码
	 */
	public static void invokeCall(Context targetActivity, String phoneNumber) {
		// 调用系统的拨号服务实现电话拨打功能
		Uri    callUri = Uri.parse("tel:" + phoneNumber); 
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		Intent intent  = new Intent(Intent.ACTION_DIAL, callUri);
		
		targetActivity.startActivity(intent);
	}
	
	/**
	 * 启动摄像头
	 * @return 拍照的Intent
	 */
	public static Intent invokeCamera() {
		String temps      = AppCacheUtils.getPathByFolderType(FolderType.temps);
		File   tempFile   = new File(temps, "temp_image.jpg");
		Intent intent     = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		
		// The camera app writes the full picture to the temps file instead of returning a
		// thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile)); 
		
		return intent;
	}
	
	/** 
	 * 打开系统邮件发送界面
	 * @param   targetActivity 上下文环境
	 * @param   email 邮件地址
	 */
	public static void invokeEmail(Context targetActivity, String email) {
		// 调用系统的邮件服务实现邮件发送功能
		Uri    mailUri = Uri.parse("mailto:" + email); 
		// ACTION_SENDTO with a mailto URI lets only mail apps handle the intent.
		Intent intent  = new Intent(Intent.ACTION_SENDTO, mailUri);
		
		targetActivity.startActivity(intent);
	}
	
	/** 
	 * 调用系统相册
	 * @return 选择图片的Intent
	 */
	public static Intent invokeGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		
		return intent; 
	}
	
	/**
	 * 将返回数据中的Bitmap保存为文件
	 * @param picData
	 * @return
	 */
	public static File savePic(Intent picData) {
		Bundle extras = picData.getExtras();
		File file     = null;
		
		if (extras != null) {
			// get bitmap
			Bitmap photo = extras.getParcelable("data");
			
			// A missing "data" extra or missing extras both give null, the same as a failed save.
			file = photo == null ? null : bitmap2File(photo);
		}
		
		return file;
	} 
	
	/** 
	 * @param uri
	 * @return Intent
	 */
	public static Intent startPhotoZoom(Uri uri) {
		if (uri == null) {
			String temps  = AppCacheUtils.getPathByFolderType(FolderType.temps);
			File tempFile = new File(temps, "temp_image.jpg");
			
			uri = Uri.fromFile(tempFile);
		}
		
		// The crop works on the given URI, or on the camera temps file when the URI is null.
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		// An aspect ratio of 1 to 1 with a 120 by 120 output gives a small square picture.
		intent.putExtra("aspectY", 1);

		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
		
		// With return-data set, the cropped bitmap comes back in the result's "data" extra, which
		// is the key savePic reads.
		intent.putExtra("return-data", true);
		
		return intent;
	}
}
