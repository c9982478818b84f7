/*
 * Measures an audio file's length in seconds and maps a length in seconds to a share of the screen
 * width.
 */
package com.meltetra.project.oem.utils;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

public class AudioUtils {
	
	public static int durationForWidth(int duration) {
		float scale;
		
		// Under 10 seconds gives 0.3, 10 to 14 gives 0.4 and anything longer gives 0.5; the chosen
		// share is passed to ActivityUtils.getScreenScale.
		if (duration < 10) {
			scale		= 0.3f;
		} else if (duration < 15) {
			scale		= 0.4f;
		} else {
			scale		= 0.5f;
		}
		
		return ActivityUtils.getScreenScale(scale);
	}
	
	public static int getAudioDuration(String filePath) {
		int  duration = -1;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		try {
			retriever.setDataSource(filePath);
			
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			
			if (!TextUtils.isEmpty(time)) {  
				// The metadata holds milliseconds, and integer division truncates, so 12500
				// becomes 12.
				duration = (int) (Long.parseLong(time) / 1000);  
			}
		} catch (IllegalArgumentException ex) {
			
		} catch (Throwable ex) {
			// 读取失败时返回-1
		} finally {  
			try {
				retriever.release();
			} catch (java.io.IOException e) {
			}
		} 
		
		return duration;
	}
}
