/*
 * Display and bitmap helpers: dpToPx converts dp to pixels using the App instance's screen
 * density, and rotateBitmap loads a drawable resource and returns a rotated copy.
 */
package com.weltabex.doctorapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import com.weltabex.doctorapp.App;

import java.text.DecimalFormat;

/**
 * 视图工具类
 *
 */
public class ViewUtils {

  static DecimalFormat decimalFormat = new DecimalFormat("##,###,###,###,##");

  public static int dpToPx(float dp) {
    DisplayMetrics metrics = App.getInstance().getResources().getDisplayMetrics();
    // Adding 0.5 before truncating rounds to the nearest pixel for positive values. For example,
    // 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
    return (int) (dp * metrics.density + 0.5f);
  }

  /**
   * 旋转图片
   */
  public static Bitmap rotateBitmap(Context context,int drawableId,int rotate){
    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
    Matrix matrix = new Matrix();
    // rotate is in degrees. The final true asks createBitmap to filter the rotated pixels.
    matrix.postRotate(rotate);
    return Bitmap.createBitmap(bitmap, 0, 0,
            bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

}
