/*
 * Static holder for one MediaPlayer and a path; getInitanse runs a double-checked null test on the
 * player under a lock on the class.
 */
package com.weltabex.doctorapp.util;

import android.media.MediaPlayer;

public class MediaPlayUtil {
    private static MediaPlayer mediaPlayer;
    private static String pathString;

    public static void getInitanse(String path) {
        if (mediaPlayer == null) {
            synchronized (MediaPlayUtil.class) {
                if (mediaPlayer == null) {

                }
            }
        }
    }
}
