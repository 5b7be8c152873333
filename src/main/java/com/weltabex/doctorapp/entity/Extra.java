/*
 * Shared string constants, each holding its own name as its value, for callers to reference by
 * name.
 */
package com.weltabex.doctorapp.entity;

public class Extra {

    public static final String IMAGE_POSITION = "IMAGE_POSITION";
    public static final String IMAGES         = "IMAGES";
    public static final String PATHS          = "PATHS"; // 获取到的图片路径
}
