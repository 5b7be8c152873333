/*
 * Renders text as a QR code bitmap with the highest error-correction level. It can draw a logo
 * scaled into the centre. createQrCode builds the black-and-white pixels and calls overlayLogo
 * when a logo is given. It then writes the image as a PNG to the path in name and decodes that
 * file back as the result.
 */
package com.weltabex.doctorapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QrCodeUtils {
  /**
   * 在二维码中间添加Logo图案
   */
  private static Bitmap overlayLogo(Bitmap mBitmap, Bitmap mLogo) {
    // A null QR bitmap yields null. A missing or zero-sized logo returns the QR image unchanged.
    if (mBitmap == null) {
      return null;
    }
    if (mLogo == null) {
      return mBitmap;
    }
    // 获取图片的宽高
    int mBitWidth = mBitmap.getWidth();
    int mBitHeight = mBitmap.getHeight();
    int mLogoWidth = mLogo.getWidth();
    int mLogoHeight = mLogo.getHeight();

    // A zero-sized QR bitmap yields null, matching the null-input case.
    if (mBitWidth == 0 || mBitHeight == 0) {
      return null;
    }
    if (mLogoWidth == 0 || mLogoHeight == 0) {
      return mBitmap;
    }

    //计算logo的缩放大小
    float mCanvasRatio = 1.0f * mBitWidth / 5 / mLogoWidth;

    // 创建和源图片相同大小的Bitmap
    Bitmap mBit2 = Bitmap.createBitmap(mBitWidth, mBitHeight, Bitmap.Config.ARGB_8888);

    try {
      // 新建canvasBitmap对象
      Canvas canvas = new Canvas(mBit2);
      // 画原图
      canvas.drawBitmap(mBitmap, 0, 0, null);
      // 画Logo图
      canvas.scale(mCanvasRatio, mCanvasRatio, mBitWidth / 2, mBitHeight / 2);

      // The logo is placed centred in unscaled coordinates. The scale above is about the canvas
      // centre, so it stays centred while shrinking to one fifth of the QR width, with its height
      // scaled by the same factor. For a 500-pixel QR and a 200-pixel logo the ratio is 0.5, so
      // the logo is drawn 100 pixels wide.
      canvas.drawBitmap(mLogo, (mBitWidth - mLogoWidth) / 2, (mBitHeight - mLogoHeight) / 2, null);

      canvas.save(Canvas.ALL_SAVE_FLAG);
      canvas.restore();

    } catch (Exception e) {
      // On any drawing failure the caller gets null rather than a half-drawn image.
      mBit2 = null;
      e.getStackTrace();
    }
    return mBit2;
  }


  public static Bitmap createQrCode(
      String content,
      int width,
      int height,
      Bitmap logo,
      String name) {
    Bitmap mbitmap = null;


    try {
      // Null or empty content returns null before any file is written.
      if (content == null || "".equals(content)) {
        return null;
      }

      Map<EncodeHintType, Object> hints = new HashMap<>(); //初始化一个HashMap
      hints.put(EncodeHintType.CHARACTER_SET, "utf-8");//设置字符集
      hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);//设置容错级别（H为最高级）
      QRCodeWriter writer = new QRCodeWriter();//初始化一个二维码的写入对象
      //创建一个位转矩阵对象（二维位图）
      BitMatrix bitmatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
      //创建一维位图数组（二维码像素）
      int[] pixels = new int[width * height];
      int pixel;
      for (int i = 0; i < height; i++) {
        for (int j = 0; j < width; j++) {
          if (bitmatrix.get(j, i)) {//标识逐个像素为黑或白（二维图片变一维像素数组）
            pixel = 0xff000000;
          } else {
            pixel = 0xffffffff;
          }
          // Pixels are stored row-major. With width 200, row 3 and column 5 go to index 3 * 200 +
          // 5 = 605, which is the layout setPixels expects with stride width.
          pixels[i * width + j] = pixel;
        }
      }
      mbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);//创建一个图片
      mbitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      //在二维码中间添加Logo图片
      if (logo != null) {
        mbitmap = overlayLogo(mbitmap, logo);
      }
      // The PNG is saved to the path in name and then decoded back, so the returned bitmap is the
      // one read from that file. An IOException during either step leaves the in-memory bitmap as
      // the result.
      if (mbitmap != null) {
        try (FileOutputStream out = new FileOutputStream(name)) {
          mbitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileInputStream in = new FileInputStream(name)) {
          mbitmap = BitmapFactory.decodeStream(in);
        }
      }

    } catch (WriterException | IOException e) {
      e.printStackTrace();
    }
    return mbitmap;
  }
}
