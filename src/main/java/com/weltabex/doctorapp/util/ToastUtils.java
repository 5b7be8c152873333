/*
 * Shows short toasts through one shared Toast object, so a new message replaces the one on screen
 * instead of queuing behind it.
 */
package com.weltabex.doctorapp.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具类
 *
 */
public class ToastUtils {
  /**
   * Created from the context of the first call and reused by both overloads from then on.
   */
  private static Toast toast;

  /**
   * 显示toast
   */
  public static void showToast(Context context, int message) {

    if (toast == null) {
      toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
    toast.setText(message);
    toast.show();
  }

  /**
   * 显示toast
   */
  public static void showToast(Context context, String message) {

    if (toast == null) {
      toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
    toast.setText(message);
    toast.show();
  }
}
