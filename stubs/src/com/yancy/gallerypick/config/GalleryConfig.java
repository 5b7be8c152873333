// Replaces GalleryPick's GalleryConfig: how the picker opens. getBuilder() gives back the builder that
// made the config, so its setters change this same config.
package com.yancy.gallerypick.config;

import com.yancy.gallerypick.inter.IHandlerCallBack;
import com.yancy.gallerypick.inter.ImageLoader;

public class GalleryConfig {
    private ImageLoader imageLoader;
    private IHandlerCallBack iHandlerCallBack;
    private String provider;
    private boolean multiSelect;
    private int maxSize = 1;
    private boolean showCamera;
    private String filePath;
    private boolean openCamera;
    private Builder builder;

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public IHandlerCallBack getIHandlerCallBack() {
        return iHandlerCallBack;
    }

    /** The FileProvider authority through which the camera app writes the picture. */
    public String getProvider() {
        return provider;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    /** The folder, under external storage, that is listed first and that pictures are taken into. */
    public String getFilePath() {
        return filePath;
    }

    public boolean isOpenCamera() {
        return openCamera;
    }

    public Builder getBuilder() {
        return builder;
    }

    public static class Builder {
        private final GalleryConfig config = new GalleryConfig();

        public Builder() {
            config.builder = this;
        }

        public Builder imageLoader(ImageLoader imageLoader) {
            config.imageLoader = imageLoader;
            return this;
        }

        public Builder iHandlerCallBack(IHandlerCallBack callBack) {
            config.iHandlerCallBack = callBack;
            return this;
        }

        public Builder provider(String provider) {
            config.provider = provider;
            return this;
        }

        /** Several images, up to maxSize, or one. */
        public Builder multiSelect(boolean multiSelect, int maxSize) {
            config.multiSelect = multiSelect;
            config.maxSize = multiSelect ? maxSize : 1;
            return this;
        }

        /** Offers taking a picture as the first cell of the picker. */
        public Builder isShowCamera(boolean showCamera) {
            config.showCamera = showCamera;
            return this;
        }

        public Builder filePath(String filePath) {
            config.filePath = filePath;
            return this;
        }

        /** Takes a picture with the camera at once instead of showing the picker. */
        public Builder isOpenCamera(boolean openCamera) {
            config.openCamera = openCamera;
            return this;
        }

        public GalleryConfig build() {
            return config;
        }
    }
}
