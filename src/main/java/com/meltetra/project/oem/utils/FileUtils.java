/*
 * Static file helpers for copying, moving, recursive deletion, collision-free naming, media-store
 * path lookup, and conversion between byte counts and sizes written with K/M/G/T units. moveFile
 * goes through copyFile and copy, then deletes the source. delFolder and delAllFile call each
 * other to empty a directory tree before removing it. The shared random generator only feeds the
 * step size in chooseUniqueFilename.
 */
package com.meltetra.project.oem.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.apkfuns.logutils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Random;

public class FileUtils {
	/**
	 * Seeded from uptime and used only to spread out the numbers that chooseUniqueFilename tries
	 * after its first round.
	 */
	private static Random random = new Random(SystemClock.uptimeMillis());

	/**
	 * 文件复制
	 * 
	 * @param src
	 *            源文件
	 * @param dest
	 *            目标文件
	 * @throws IOException
	 *             读写失败
	 */
	private static void copyFile(String src, String dest) throws IOException {
		copy(new File(src), new File(dest));
	}

	/**
	 * 选择唯一可用的文件名
	 * 
	 * @param f
	 *            定义的文件名
	 * @return 不存在的文件
	 */
	public static File chooseUniqueFilename(File f) {
		String filePath = f.getPath();

		String fileName = filePath;
		String extension = "";

		int lastDotIndex = filePath.lastIndexOf(".");
		// The dot counts as an extension only when it lies after the last separator, so
		// "/data/v1.2/log" keeps its whole path as the name and gets an empty extension.
		if (lastDotIndex > filePath.lastIndexOf(File.separatorChar)) {
			fileName = filePath.substring(0, lastDotIndex);
			extension = filePath.substring(lastDotIndex, filePath.length());
		}
		return new File(chooseUniqueFilename(fileName, extension));
	}

	/**
	 * 选择唯一可用的文件名
	 * 
	 * @param newName
	 *            文件名
	 * @param extension
	 *            文件的扩展名
	 * @return 不存在的文件路径
	 */
	public static String chooseUniqueFilename(String newName, String extension) {
		String returnPath = newName + extension;
		File newFile = new File(returnPath);

		if (newFile.exists()) {
			newName += "-";

			int sequenceNumber = 1;
			int ceil = 1;

			// There are nine rounds of nine tries: ceil takes 1, 10, up to 100000000, and the loop
			// ends once it reaches 1000000000. In the first round nextInt(1) is 0, so the tries
			// are name-1 to name-9; later rounds step forward by a random 1 to ceil. If every try
			// exists, the last candidate is returned without a further check.
			while (ceil < 1000 * 1000 * 1000) {
				for (int i = 0; i < 9; i++) {
					returnPath = newName + sequenceNumber + extension;
					newFile = new File(returnPath);

					if (!newFile.exists()) {
						return returnPath;
					}

					sequenceNumber += random.nextInt(ceil) + 1;
				}

				ceil *= 10;
			}
		}

		return returnPath;
	}

	/**
	 * 文件拷贝
	 * 
	 * @param source
	 *            源文件
	 * @param target
	 *            目标文件
	 * @throws IOException
	 *             读写失败
	 */
	public static void copy(File source, File target) throws IOException {
		FileInputStream fiStream = null;
		FileOutputStream foStream = null;

		try {
			fiStream = new FileInputStream(source);
		} catch (FileNotFoundException e) {
			LogUtils.e("Source File not exist !");
			throw e;
		}

		FileChannel fInput = fiStream.getChannel();
		// The whole source is mapped read-only. A mapping stays valid after its channel is closed,
		// so the input is released before the target is opened.
		MappedByteBuffer srcBuff = fInput.map(FileChannel.MapMode.READ_ONLY, 0, source.length());
		fInput.close();
		fiStream.close();

		if (!target.exists()) {
			final String targetFullPath = target.getPath();
			// When the target does not exist yet, its path must contain a separator, because the
			// parent directory is taken from the text before the last one. A mkdirs failure is
			// only logged; the FileOutputStream below then throws if the directory is still
			// missing.
			final String targetPath = targetFullPath.substring(0, targetFullPath.lastIndexOf(File.separatorChar));

			File dir = new File(targetPath);
			if (!dir.exists()) {
				if (dir.mkdirs()) {
					LogUtils.d("Directory created");
				} else {
					LogUtils.d("Directory not created");
				}
			}
		}

		foStream = new FileOutputStream(target);
		FileChannel fOutput = foStream.getChannel();

		fOutput.write(srcBuff);
		fOutput.close();
		foStream.close();
		srcBuff.clear();
	}

	/**
	 * 删除文件夹下已有文件
	 * 
	 * @param path
	 *            文件夹路径
	 * @return 是否遇到过子文件夹
	 */
	public static boolean delAllFile(String path) {
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			// Each subdirectory is emptied and then removed through delFolder, and finding any
			// subdirectory makes the result true. Plain files are deleted without checking the
			// result.
			if (temp.isDirectory()) {
				// 删除文件夹下所有的文件
				delAllFile(path + "/" + tempList[i]);
				// 删除空文件夹
				delFolder(path + "/" + tempList[i]);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 删除文件夹及其下所有文件
	 * 
	 * @param path
	 *            文件夹路径
	 */
	public static void delFolder(String path) {
		try {
			// 删除文件夹下所有的文件
			delAllFile(path);
			// 删除空文件夹
			new File(path).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从媒体库获取文件的绝对路径
	 * 
	 * @param contentURI
	 *            Uri 资源路径
	 * @param contentResolver
	 *            获取 ContentResolver
	 * @return 文件路径
	 */
	public static String getFilePathFromContentUri(Uri contentURI, ContentResolver contentResolver) {
		String filePath;
		String[] filePathColumn = { MediaStore.MediaColumns.DATA };

		Cursor cursor = contentResolver.query(contentURI, filePathColumn,
				null, null, null);
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		// Null when the query returns no row or has no DATA column.
		filePath = cursor.moveToFirst() && columnIndex != -1 ? cursor.getString(columnIndex) : null;
		cursor.close();

		return filePath;
	}

	/**
	 * 解析文件大小
	 * 
	 * @param size
	 *            文件大小
	 * @return 以字节为单位的文件大小
	 */
	public static long getFileSize(String size) {
		long bytes = 1;
		long multiplyFactor = 1024;
		String validChars = "KMGT";
		// Commas are removed and a B after a unit letter is dropped, so "1,024 KB" becomes "1024
		// K".
		size = size.trim().replace(",", "").replaceAll("([KMGT])B$", "$1");
		// The string must be non-empty after trimming. When the last character is a digit, the
		// value is taken as plain bytes, so "512" gives 512.
		if (Character.isDigit(size.charAt(size.length() - 1))) {
			bytes = (long) Double.parseDouble(size);
		} else {
			size = size.trim();
			String mulStr = size.substring(0, size.length() - 1).trim();
			double mul = Double.parseDouble(mulStr);
			String key = size.substring(size.length() - 1);
			int keyIndex = validChars.indexOf(key);
			// The multiply loop runs keyIndex + 1 times, so "2.5M" has index 1 and gives 2.5 ×
			// 1024 × 1024 = 2621440. A letter outside KMGT, such as the B in "5B", leaves the
			// number unscaled.
			if (keyIndex != -1) {
				int counter = 0;
				while (counter <= keyIndex) {
					mul = mul * multiplyFactor;
					counter++;
				}
			}
			bytes = (long) mul;
		}
		return bytes;
	}

	/**
	 * 移动文件
	 * 
	 * @param src
	 *            : 源文件路径
	 * @param target
	 *            目标文件路径
	 * @throws IOException
	 *             读写失败
	 */
	public static void moveFile(String src, String target) throws IOException {
		copyFile(src, target);

		File srcFile = new File(src);

		if (srcFile.exists() && srcFile.canRead()) {
			if (srcFile.delete()) {
				LogUtils.d("Source file was deleted");
			} else {
				// If immediate deletion fails, the source is scheduled for removal when the
				// virtual machine exits.
				srcFile.deleteOnExit();
			}
		} else {
			LogUtils.d("Source file could not be accessed for removal");
		}
	}

	/**
	 * 将文件大小处理成带单位数的形式
	 * 
	 * @param size
	 *            文件大小
	 * @return 单位数文件大小
	 */
	public static String readableFileSize(long size) {
		String readableFileSize;
		// Zero and negative sizes give "0" with no unit.
		if (size <= 0) {
			readableFileSize = "0";
		} else {
			final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			// digitGroups is the whole part of log base 1024 of size. For example, 1536 gives 1,
			// so the output is 1.5 formatted by DecimalFormat plus "KB", which is "1.5KB". units
			// covers five groups, B through TB.
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
			DecimalFormat df = new DecimalFormat("#,##0.#");
			readableFileSize = df.format(size / Math.pow(1024, digitGroups)) + units[digitGroups];
		}

		return readableFileSize;
	}
}
