/*
 * Locks a verification-code button for 60 seconds in one-second ticks, showing the seconds left,
 * then restores its captured label and enables it again.
 */
package com.weltabex.doctorapp.util;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 获取验证码按钮的倒计时：60秒内按钮不可点并显示剩余秒数，结束后恢复原来的文字并可点。
 * cancel后由调用者自己恢复按钮
 *
 */
public class CodeCountDownTimer extends CountDownTimer {

  private static final long TOTAL_MILLIS = 60 * 1000;
  private static final long INTERVAL_MILLIS = 1000;

  private final Button button;
  private final CharSequence originalText;

  public CodeCountDownTimer(Button button) {
    super(TOTAL_MILLIS, INTERVAL_MILLIS);
    this.button = button;
    // Captured at construction, so build the timer while the button still shows its normal label.
    this.originalText = button.getText();
  }

  @Override
  public void onTick(long millisUntilFinished) {
    button.setEnabled(false);
    // Integer division floors: 59,980 ms left shows 59.
    button.setText(millisUntilFinished / 1000 + "秒后重新获取");
  }

  @Override
  public void onFinish() {
    button.setText(originalText);
    button.setEnabled(true);
  }
}
