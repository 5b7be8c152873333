/*
 * Static photo helpers with no shared state: starting the gallery picker or system crop, turning a
 * returned Uri into a path, reading EXIF rotation, decoding at screen size, rotating, and
 * JPEG-compressing under a size limit, plus totals and labels for cache sizes. The pieces chain: a
 * picked Uri gives a path, the path gives both the EXIF angle and a screen-sized bitmap, and
 * rotateBitmap and compress then prepare that bitmap for upload.
 */
package com.weltabex.doctorapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * 图片选择、裁剪、旋转、压缩以及缓存大小的工具类
 *
 */
public class ImageUtils {

  /**
   * 上传图片的大小上限（KB），与上传页面传给compressBitmapToSize的一致
   */
  private static final int UPLOAD_SIZE_KB = 1500;

  /**
   * 裁剪的请求码，结果在Fragment的onActivityResult里取extras的"data"
   */
  private static final int CROP_REQUEST_CODE = 2;

  /**
   * 打开相册选一张图片，结果为data.getData()
   */
  public static void openImagePicker(Activity activity, int requestCode) {
    activity.startActivityForResult(createPickIntent(), requestCode);
  }

  /**
   * 打开相册选一张图片，结果回到该Fragment的onActivityResult
   */
  public static void openImagePicker(Fragment fragment, int requestCode) {
    fragment.startActivityForResult(createPickIntent(), requestCode);
  }

  private static Intent createPickIntent() {
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    intent.setType("image/*");
    return intent;
  }

  /**
   * 调用系统裁剪，1:1，裁剪后的图片以"data"返回
   */
  public static void cropImage(Uri uri, Fragment fragment) {
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setDataAndType(uri, "image/*");
    // Lets the crop activity read a content Uri that this app owns.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.putExtra("crop", "true");
    intent.putExtra("aspectX", 1);
    intent.putExtra("aspectY", 1);
    // A 1:1 crop scaled to 300 × 300 pixels; with return-data the bitmap comes back inside the
    // result Intent rather than as a file.
    intent.putExtra("outputX", 300);
    intent.putExtra("outputY", 300);
    intent.putExtra("return-data", true);
    fragment.startActivityForResult(intent, CROP_REQUEST_CODE);
  }

  /**
   * content://或file://的Uri转成文件路径，取不到为null
   */
  public static String getPathFromUri(Context context, Uri uri) {
    if (uri == null) {
      return null;
    }
    String scheme = uri.getScheme();
    // A Uri without a scheme is treated as a plain path.
    if (scheme == null || "file".equals(scheme)) {
      return uri.getPath();
    }
    String path = null;
    // For content Uris the path comes from the MediaStore DATA column; a null cursor or an empty
    // result leaves path null.
    Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA},
        null, null, null);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
      } finally {
        // The cursor is closed even if reading the column throws.
        cursor.close();
      }
    }
    return path;
  }

  /**
   * 读取图片EXIF里的方向，返回需要旋转的角度：0、90、180或270
   */
  public static int getExifRotation(String path) {
    if (path == null) {
      return 0;
    }
    try {
      int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      // Only the three plain rotations are mapped; mirrored and other orientations give 0.
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return 90;
        case ExifInterface.ORIENTATION_ROTATE_180:
          return 180;
        case ExifInterface.ORIENTATION_ROTATE_270:
          return 270;
        default:
          return 0;
      }
    } catch (IOException e) {
      // An unreadable file is treated as upright.
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * 旋转图片
   */
  public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
    // Returns the very same Bitmap when nothing is to be done; only a real rotation makes a new
    // one.
    if (degrees == 0 || bitmap == null) {
      return bitmap;
    }
    Matrix matrix = new Matrix();
    matrix.postRotate(degrees);
    // filter true smooths the result; at 90 and 270 degrees the new bitmap has width and height
    // swapped.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  /**
   * 按屏幕大小采样解码图片文件（拍照的原图很大）；文件不存在或不是图片时为null
   */
  public static Bitmap decodeScaledBitmap(File file) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // First pass fills only outWidth and outHeight, without allocating pixels.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    int sampleSize = 1;
    // Doubles the sample size while one more halving would still cover the screen in both
    // directions. Example: a 4000×4000 photo on a 1000×1000 screen goes 1, 2, 4 (1000 ≥ 1000),
    // stops before 8 (500), and decodes at 1000×1000. If the bounds read fails the sizes are not
    // positive, the loop never runs, and the second decode returns null.
    while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
        && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
      sampleSize *= 2;
    }
    options.inJustDecodeBounds = false;
    // inSampleSize works in powers of two, which the doubling above produces.
    options.inSampleSize = sampleSize;
    return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
  }

  /**
   * 把图片压成不超过sizeKb的JPEG，返回压缩后的图片
   */
  public static Bitmap compressBitmapToSize(Bitmap bitmap, int sizeKb) {
    // Round-trips through JPEG bytes, so the returned Bitmap carries the compression loss; sizeKb
    // limits the encoded bytes, not the Bitmap's memory.
    byte[] bytes = toJpeg(bitmap, sizeKb);
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  /**
   * 把图片压缩后以JPEG写进out（写完关闭），返回压缩后的图片；写入失败为null
   */
  public static Bitmap compress(Bitmap bitmap, FileOutputStream out) {
    // Always uses the 1500 KB upload limit.
    byte[] bytes = toJpeg(bitmap, UPLOAD_SIZE_KB);
    try {
      out.write(bytes);
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      try {
        out.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  /**
   * 从质量100开始每次降10，直到不超过sizeKb或质量降到10
   */
  private static byte[] toJpeg(Bitmap bitmap, int sizeKb) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    int quality = 100;
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    // Example: sizeKb 1500 means 1,536,000 bytes; quality steps 100, 90, 80 … and stops at the
    // first encoding that fits, or at 10, so there are at most ten encodings.
    while (stream.size() > sizeKb * 1024 && quality > 10) {
      quality -= 10;
      // reset empties the buffer so each size check measures only the latest encoding.
      stream.reset();
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
    return stream.toByteArray();
  }

  /**
   * 目录（含子目录）下所有文件的总字节数；不存在为0
   */
  public static long getFileSize(String path) {
    return getFileSize(new File(path));
  }

  private static long getFileSize(File file) {
    // A plain file gives its length; anything else is walked as a directory, and a missing path
    // lists null and adds 0.
    if (file.isFile()) {
      return file.length();
    }
    long size = 0;
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        size += getFileSize(child);
      }
    }
    return size;
  }

  /**
   * 字节数转成B、KB、MB、GB显示
   */
  public static String formatFileSize(long size) {
    DecimalFormat format = new DecimalFormat("0.00");
    // Binary thresholds with two decimals: 1536 bytes gives 1.50KB, 1048576 gives 1.00MB.
    if (size < 1024) {
      return size + "B";
    } else if (size < 1024 * 1024) {
      return format.format(size / 1024.0) + "KB";
    } else if (size < 1024 * 1024 * 1024) {
      return format.format(size / (1024.0 * 1024)) + "MB";
    }
    return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
  }
}
