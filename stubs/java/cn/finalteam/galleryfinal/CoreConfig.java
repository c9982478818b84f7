/*
 * Stand-in for GalleryFinal (cn.finalteam.galleryfinal), a picture picker that no registry reachable here
 * serves: its set-up. The
 * context gives the cache folder that picked pictures are copied into.
 */
package cn.finalteam.galleryfinal;

import android.content.Context;

import java.io.File;

public class CoreConfig {
    final File cacheFolder;
    private final ImageLoader imageLoader;
    private final ThemeConfig theme;
    private FunctionConfig functionConfig;
    private PauseOnScrollListener pauseOnScrollListener;

    private CoreConfig(Context context, ImageLoader imageLoader, ThemeConfig theme) {
        cacheFolder = new File(context.getCacheDir(), "galleryfinal");
        this.imageLoader = imageLoader;
        this.theme = theme;
    }

    public static class Builder {
        private final CoreConfig config;

        public Builder(Context context, ImageLoader imageLoader, ThemeConfig theme) {
            config = new CoreConfig(context, imageLoader, theme);
        }

        public Builder setFunctionConfig(FunctionConfig functionConfig) {
            config.functionConfig = functionConfig;
            return this;
        }

        public Builder setPauseOnScrollListener(PauseOnScrollListener listener) {
            config.pauseOnScrollListener = listener;
            return this;
        }

        public CoreConfig build() {
            return config;
        }
    }
}
