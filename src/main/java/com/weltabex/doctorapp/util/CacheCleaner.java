/*
 * Deletes a directory tree bottom-up and reports with one boolean whether every delete succeeded.
 */
package com.weltabex.doctorapp.util;

import java.io.File;

/**
 * 清除缓存的工具类
 *
 */
public class CacheCleaner {

  /**
   * 删除目录下的所有文件和子目录；deleteSelf为true时连目录本身一起删除。
   * 目录不存在时什么都不做，返回是否全部删除成功
   */
  public static boolean deleteDirectory(String path, boolean deleteSelf) {
    File dir = new File(path);
    if (!dir.isDirectory()) {
      // A plain file at the path is left in place and gives false; an absent path gives true.
      return !dir.exists();
    }
    boolean deleted = true;
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        if (child.isDirectory()) {
          // &= keeps going after a failure, so as much as possible is removed.
          deleted &= deleteDirectory(child.getAbsolutePath(), true);
        } else {
          deleted &= child.delete();
        }
      }
    }
    if (deleteSelf) {
      deleted &= dir.delete();
    }
    return deleted;
  }
}
