// Replaces GalleryPick's GalleryPick: opens the picker screen (activity.PickerActivity) with the
// config set last.
package com.yancy.gallerypick.config;

import android.app.Activity;
import android.content.Intent;

import com.yancy.gallerypick.activity.PickerActivity;

public class GalleryPick {
    private static GalleryPick instance;

    private GalleryConfig galleryConfig;

    public static synchronized GalleryPick getInstance() {
        if (instance == null) {
            instance = new GalleryPick();
        }
        return instance;
    }

    public GalleryPick setGalleryConfig(GalleryConfig galleryConfig) {
        this.galleryConfig = galleryConfig;
        return this;
    }

    public GalleryConfig getGalleryConfig() {
        return galleryConfig;
    }

    /**
     * With no config set, this throws NullPointerException; the library's open logs and returns
     * instead.
     */
    public void open(Activity activity) {
        galleryConfig.getIHandlerCallBack().onStart();
        activity.startActivity(new Intent(activity, PickerActivity.class));
    }
}
