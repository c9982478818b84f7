package com.meltetra.project.oem.utils;

import android.media.MediaRecorder;

import com.apkfuns.logutils.LogUtils;
import com.ralsaria.framework2.utils.AppCacheUtils;

import java.io.File;

/**
 * Records one voice note at a time into the audio cache folder, under the name given to start.
 */
public class AudioRecorderHelper {
	private MediaRecorder recorder;
	private File file;

	public void start(String fileName) {
		file = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.audios), fileName);
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getPath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			LogUtils.e(e);
			// After a failed start the recorder is gone, so stop and getAmplitude act as if
			// nothing is recording. The file may still need deleteErrorMp3File.
			release();
		}
	}

	public void stop() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// nothing was recorded
				LogUtils.e(e);
			}
			release();
		}
	}

	/**
	 * The loudness since the last call, from 0 (silence) to about 12 (the loudest).
	 */
	public double getAmplitude() {
		// getMaxAmplitude tops out at 32767, and 32767 / 2700 is about 12.1.
		return recorder == null ? 0 : recorder.getMaxAmplitude() / 2700.0;
	}

	/** 删除取消或过短的录音文件 */
	public void deleteErrorMp3File() {
		if (file != null && file.exists())
			file.delete();
	}

	private void release() {
		recorder.release();
		recorder = null;
	}
}
