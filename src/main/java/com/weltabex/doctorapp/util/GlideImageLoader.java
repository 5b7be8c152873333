/*
 * Plugs Glide into GalleryPick: each call loads a local file path into the view, decoded at the
 * requested size and center-cropped to fill it.
 */
package com.weltabex.doctorapp.util;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.yancy.gallerypick.inter.ImageLoader;

import java.io.File;

/**
 * 相册选图(GalleryPick)用Glide加载本地图片
 *
 */
public class GlideImageLoader implements ImageLoader {

  @Override
  public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
    Glide.with(activity)
        .load(new File(path))
        .override(width, height)
        .centerCrop()
        .into(imageView);
  }
}
