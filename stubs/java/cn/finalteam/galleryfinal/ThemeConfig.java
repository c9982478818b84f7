/*
 * Stand-in for GalleryFinal (cn.finalteam.galleryfinal), a picture picker that no registry reachable here
 * serves: the picker's look.
 * The stand-in shows no screen, so a theme is kept only.
 */
package cn.finalteam.galleryfinal;

public class ThemeConfig {
    public static ThemeConfig GREEN = new ThemeConfig();
}
