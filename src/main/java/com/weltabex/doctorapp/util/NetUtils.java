/*
 * Answers connectivity questions from the network that ConnectivityManager reports as active:
 * whether it is Wi-Fi, whether it is mobile, or which type it is. Each query fetches fresh
 * NetworkInfo through one private helper, so the answer holds only for the moment of the call.
 */
package com.weltabex.doctorapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接类型的工具类（网络是否可用见AppUtils.isNetworkAvailable）
 *
 */
public class NetUtils {

  /**
   * WIFI是否已连接
   */
  public static boolean isWifiConnected(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    // A network that exists but is still connecting counts as not connected.
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  /**
   * 移动网络是否已连接
   */
  public static boolean isMobileConnected(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
  }

  /**
   * 当前连接的类型（ConnectivityManager.TYPE_*），没有连接为-1
   */
  public static int getConnectedType(Context context) {
    NetworkInfo info = getActiveNetworkInfo(context);
    return info != null && info.isConnected() ? info.getType() : -1;
  }

  private static NetworkInfo getActiveNetworkInfo(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing manager and no active network both give null, which every caller treats as not
    // connected.
    return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
  }
}
