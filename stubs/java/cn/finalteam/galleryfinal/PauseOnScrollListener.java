/*
 * Stand-in for GalleryFinal (cn.finalteam.galleryfinal), a picture picker that no registry reachable here
 * serves: what pauses
 * thumbnail loading while the picker's grid scrolls. The stand-in has no grid, so the two switches do nothing.
 */
package cn.finalteam.galleryfinal;

public class PauseOnScrollListener {
    public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
    }
}
