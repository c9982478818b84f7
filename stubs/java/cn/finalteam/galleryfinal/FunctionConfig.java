/*
 * Stand-in for GalleryFinal (cn.finalteam.galleryfinal), a picture picker that no registry reachable here
 * serves: what the picker
 * offers. The stand-in offers no camera, editing or cropping screens, so these are kept only.
 */
package cn.finalteam.galleryfinal;

public class FunctionConfig {
    private boolean enableCamera, enableEdit, enableCrop, enableRotate, cropSquare, enablePreview;
    private int cropWidth, cropHeight;

    public static class Builder {
        private final FunctionConfig config = new FunctionConfig();

        public Builder setEnableCamera(boolean enable) {
            config.enableCamera = enable;
            return this;
        }

        public Builder setEnableEdit(boolean enable) {
            config.enableEdit = enable;
            return this;
        }

        public Builder setEnableCrop(boolean enable) {
            config.enableCrop = enable;
            return this;
        }

        public Builder setEnableRotate(boolean enable) {
            config.enableRotate = enable;
            return this;
        }

        public Builder setCropSquare(boolean square) {
            config.cropSquare = square;
            return this;
        }

        public Builder setEnablePreview(boolean enable) {
            config.enablePreview = enable;
            return this;
        }

        public Builder setCropWidth(int width) {
            config.cropWidth = width;
            return this;
        }

        public Builder setCropHeight(int height) {
            config.cropHeight = height;
            return this;
        }

        public FunctionConfig build() {
            return config;
        }
    }
}
