/*
 * Downloads a PDF synchronously into the cache under a name taken from its URL. The body goes to a
 * temporary file first and is renamed to the final name only after it has been written in full.
 * Callers get an absolute path or null; errors are printed, never thrown. One OkHttpClient is
 * created on first use and shared by all calls.
 */
package com.weltabex.doctorapp.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * PDF附件的下载工具类：同步下载，需在子线程调用。文件放在外部缓存目录（设置页"清除缓存"会删除）
 *
 */
public class PdfDownloader {

  private static OkHttpClient client;

  /**
   * 把url的PDF下载到本地，返回本地文件的绝对路径；失败返回null
   */
  public static String downloadPdf(Context context, String url) {
    File dir = context.getExternalCacheDir();
    if (dir == null) {
      dir = context.getCacheDir();
    }
    // 同一个url总是同一个文件名
    File file = new File(dir, "pdf_" + Integer.toHexString(url.hashCode()) + ".pdf");
    File tempFile = new File(dir, file.getName() + ".tmp");
    Response response = null;
    try {
      response = getClient().newCall(new Request.Builder().url(url).build()).execute();
      // A non-2xx status or a missing body returns null before any file is written; the finally
      // block still closes the response.
      if (!response.isSuccessful() || response.body() == null) {
        return null;
      }
      InputStream in = response.body().byteStream();
      OutputStream out = new FileOutputStream(tempFile);
      try {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
          out.write(buffer, 0, length);
        }
      } finally {
        out.close();
      }
      // 下载完整后才换成正式文件，中途失败不会留下半个PDF
      if (file.exists()) {
        // File.renameTo need not replace an existing target, so the old copy is removed first.
        file.delete();
      }
      return tempFile.renameTo(file) ? file.getAbsolutePath() : null;
    } catch (IOException | IllegalArgumentException e) {
      e.printStackTrace();
      // Drops a partial download; no exception can occur after the old file is deleted, so a
      // completed earlier copy keeps its name.
      tempFile.delete();
      return null;
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * synchronized so threads racing on the first call share one client.
   */
  private static synchronized OkHttpClient getClient() {
    if (client == null) {
      client = new OkHttpClient();
    }
    return client;
  }
}
