/*
 * Stand-in for GalleryFinal (cn.finalteam.galleryfinal), a picture picker that no registry reachable here
 * serves: the image loader the
 * app gives it for drawing thumbnails. The stand-in draws none, so it asks nothing of the loader.
 */
package cn.finalteam.galleryfinal;

/**
 * Declares no methods, unlike the library's.
 */
public interface ImageLoader {
}
