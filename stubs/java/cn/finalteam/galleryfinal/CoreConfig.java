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

    private CoreConfig(Context context) {
        cacheFolder = new File(context.getCacheDir(), "galleryfinal");
    }

    public static class Builder {
        private final CoreConfig config;

        public Builder(Context context, ImageLoader imageLoader, ThemeConfig theme) {
            config = new CoreConfig(context);
        }

        /**
         * Ignored here; the library applies it.
         */
        public Builder setFunctionConfig(FunctionConfig functionConfig) {
            return this;
        }

        public Builder setPauseOnScrollListener(PauseOnScrollListener listener) {
            return this;
        }

        public CoreConfig build() {
            return config;
        }
    }
}
