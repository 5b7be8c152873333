// Replaces GalleryPick's ImageLoader: how the picker shows an image file; the app supplies it.
package com.yancy.gallerypick.inter;

import android.app.Activity;
import android.widget.ImageView;

public interface ImageLoader {
    /** Shows the image file at path in imageView, scaled to about width x height pixels. */
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
