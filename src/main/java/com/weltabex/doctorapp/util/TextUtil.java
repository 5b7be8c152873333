package com.weltabex.doctorapp.util;

import android.net.Uri;

import java.util.Map;

/**
 * 文本、日期、网址的格式化工具类
 */
public class TextUtil {

  /**
   * 把参数拼到url后面作为查询串；Authorization只作为请求头发送，不进查询串
   */
  public static String buildUrl(String url, Map<String, String> params) {
    StringBuilder builder = new StringBuilder(url);
    if (params != null) {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        if (entry.getKey().equals("Authorization") || entry.getValue() == null) {
          continue;
        }
        char last = builder.charAt(builder.length() - 1);
        builder.append(builder.indexOf("?") < 0 ? "?" : (last == '?' || last == '&') ? "" : "&");
        builder.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
      }
    }
    return builder.toString();
  }
}
