package com.meltetra.project.oem.utils;

import cn.finalteam.galleryfinal.PauseOnScrollListener;

/**
 * Pauses the picture picker's thumbnail loading while its grid scrolls or flings, as asked.
 */
public class ImageLoadController extends PauseOnScrollListener {

	/**
	 * Each flag pauses loading for that kind of scroll only.
	 */
	public ImageLoadController(boolean pauseOnScroll, boolean pauseOnFling) {
		super(pauseOnScroll, pauseOnFling);
	}
}
