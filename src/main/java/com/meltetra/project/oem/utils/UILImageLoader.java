package com.meltetra.project.oem.utils;

import cn.finalteam.galleryfinal.ImageLoader;

/**
 * The image loader the picture picker draws its thumbnails with: Universal Image Loader, which
 * the application sets up.
 */
public class UILImageLoader implements ImageLoader {
}
