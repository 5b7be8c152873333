/*
 * Formats server data for display and reads app state: query URLs, server timestamps, comma lists,
 * full-width text, card numbers, installed version and whether a process is in the foreground.
 * Every timestamp method goes through parse, which turns a regex match into a Calendar in the
 * stamp's own offset or the device zone. Output uses the device zone, because each
 * SimpleDateFormat is created without a zone.
 */
package com.weltabex.doctorapp.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本、日期、网址的格式化工具类
 */
public class TextUtil {

  /**
   * 服务器时间：ISO-8601（如2017-05-10T14:30:00.000+08:00），也接受空格分隔或只有日期的写法；没有时区时按本机时区
   */
  private static final Pattern TIMESTAMP = Pattern.compile(
      "(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2}))?(?:\\.\\d+)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?");
  /**
   * A fixed 24-hour day, so daysSinceDate counts elapsed 24-hour blocks, not calendar dates.
   */
  private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

  /**
   * 把参数拼到url后面作为查询串；Authorization只作为请求头发送，不进查询串
   */
  public static String buildUrl(String url, Map<String, String> params) {
    StringBuilder builder = new StringBuilder(url);
    if (params != null) {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        // Entries with null values are skipped too.
        if (entry.getKey().equals("Authorization") || entry.getValue() == null) {
          continue;
        }
        // Chooses the separator: "?" when the url has none yet, nothing right after a trailing ?
        // or &, otherwise &. Example: "a?x=1" with {id=7} gives a?x=1&id=7; "a" with {id=7, p="b
        // c"} gives a?id=7&p=b%20c. Parameter order follows the map's iteration order.
        char last = builder.charAt(builder.length() - 1);
        builder.append(builder.indexOf("?") < 0 ? "?" : (last == '?' || last == '&') ? "" : "&");
        builder.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
      }
    }
    return builder.toString();
  }

  /**
   * 日期，如2017-05-10；同一天的资料也按它分组。null为""，解析不了的原样返回
   */
  public static String formatDate(String time) {
    return formatTimestamp(time, "yyyy-MM-dd");
  }

  /**
   * 日期和时间，如2017-05-10 14:30
   */
  public static String formatDateTime(String time) {
    return formatTimestamp(time, "yyyy-MM-dd HH:mm");
  }

  /**
   * 会话列表的时间（毫秒）：今天只显示时分，今年显示月日，更早显示年月日
   */
  public static String formatTime(long millis) {
    // Both calendars use the device zone, so "today" means the device's local day.
    Calendar now = Calendar.getInstance();
    Calendar then = Calendar.getInstance();
    then.setTimeInMillis(millis);
    String pattern = "yyyy-MM-dd";
    // Year is compared first, because DAY_OF_YEAR alone would match the same date in another year.
    // Example: a message at 09:05 today shows 09:05, one on 3 March of this year shows 03-03.
    if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
      pattern = then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "MM-dd";
    }
    return new SimpleDateFormat(pattern, Locale.CHINA).format(then.getTime());
  }

  /**
   * 距该时间已过的整天数；null或解析不了为0
   */
  public static long daysSinceDate(String time) {
    Calendar calendar = parse(time);
    if (calendar == null) {
      return 0;
    }
    // Integer division truncates: 47 hours ago gives 1, and a time 25 hours ahead gives -1.
    return (System.currentTimeMillis() - calendar.getTimeInMillis()) / DAY_MILLIS;
  }

  private static String formatTimestamp(String time, String pattern) {
    if (time == null) {
      return "";
    }
    Calendar calendar = parse(time);
    if (calendar == null) {
      // Unparseable input is shown as it came rather than blank.
      return time;
    }
    return new SimpleDateFormat(pattern, Locale.CHINA).format(calendar.getTime());
  }

  private static Calendar parse(String time) {
    if (time == null) {
      return null;
    }
    // matches() requires the whole trimmed string to fit, so any trailing text makes parse return
    // null.
    Matcher matcher = TIMESTAMP.matcher(time.trim());
    if (!matcher.matches()) {
      return null;
    }
    String zone = matcher.group(7);
    TimeZone timeZone = zone == null ? TimeZone.getDefault()
        : TimeZone.getTimeZone(zone.equals("Z") ? "GMT" : "GMT" + zone);
    Calendar calendar = Calendar.getInstance(timeZone);
    // clear() zeroes every field, including milliseconds, which set() below leaves alone;
    // fractional seconds in the text are ignored.
    calendar.clear();
    // Calendar months are 0-based, hence the minus one. Missing time parts become 0, so a
    // date-only stamp means midnight in its zone.
    calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
        Integer.parseInt(matcher.group(3)),
        matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4)),
        matcher.group(5) == null ? 0 : Integer.parseInt(matcher.group(5)),
        matcher.group(6) == null ? 0 : Integer.parseInt(matcher.group(6)));
    return calendar;
  }

  /**
   * 会诊主旨：以逗号连接的主旨（如"协助诊断,转院"）显示为"协助诊断、转院"；null或没有内容为""
   */
  public static String getCategoryName(String category) {
    return joinItems(category);
  }

  /**
   * 擅长技能：以逗号连接的技能显示为以顿号分隔
   */
  public static String formatSkills(String skills) {
    return joinItems(skills);
  }

  private static String joinItems(String text) {
    if (text == null) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    // Splits on ASCII or full-width commas and drops blank items; " a,，b " gives "a、b".
    for (String item : text.split("[,，]")) {
      if (!item.trim().isEmpty()) {
        builder.append(builder.length() > 0 ? "、" : "").append(item.trim());
      }
    }
    return builder.toString();
  }

  /**
   * 全角字符转成半角（全角空格转成普通空格），头衔比较前先统一写法
   */
  public static String format(String text) {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // U+3000 is the full-width space.
      if (chars[i] == '\u3000') {
        chars[i] = ' ';
      } else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
        // Full-width forms U+FF01–U+FF5E sit exactly 0xFEE0 above their ASCII counterparts, e.g.
        // U+FF21 becomes 'A' (U+0041).
        chars[i] = (char) (chars[i] - 0xFEE0);
      }
    }
    return new String(chars);
  }

  /**
   * 银行卡号每4位一组，以空格分隔（与输入框的格式一致）
   */
  public static String formatBankCard(String card) {
    // Spaces are removed first, so formatted input is regrouped the same way: "6222 0212345678"
    // gives "6222 0212 3456 78".
    String digits = card.replace(" ", "");
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < digits.length(); i++) {
      if (i > 0 && i % 4 == 0) {
        builder.append(' ');
      }
      builder.append(digits.charAt(i));
    }
    return builder.toString();
  }

  /**
   * 两个选中集合是否相同，null当作空集合
   */
  public static boolean isSameSelection(Set<Integer> first, Set<Integer> second) {
    boolean firstEmpty = first == null || first.isEmpty();
    boolean secondEmpty = second == null || second.isEmpty();
    // null and empty are treated alike, so {} equals null but not {1}.
    if (firstEmpty || secondEmpty) {
      return firstEmpty && secondEmpty;
    }
    return first.equals(second);
  }

  /**
   * 解析提现金额，非数字返回-1
   */
  public static double parseAmount(String text) {
    try {
      // Accepts whatever Double.parseDouble accepts, such as " 12.5 " or "1e3".
      return Double.parseDouble(text);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * 已安装的版本，即versionName的数值（如"1.2"为1.2），与服务器的APP_VERSION、MIN_VERSION比较，并作为app_version上报；
   * 取不到时为0
   */
  public static double getVersionCode(Context context) {
    // Uses the first number in the name: "1.2.3" gives 1.2, "v2" gives 2.0, and an empty name
    // gives 0.
    Matcher matcher = Pattern.compile("\\d+(\\.\\d+)?").matcher(getVersionName(context));
    return matcher.find() ? Double.parseDouble(matcher.group()) : 0;
  }

  /**
   * 已安装的版本名，如"1.2"
   */
  public static String getVersionName(Context context) {
    try {
      String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      // A missing versionName becomes "", so getVersionCode always has a string to match.
      return name == null ? "" : name;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * 该包名的进程是否在前台
   */
  public static boolean isAppForeground(Context context, String packageName) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
    if (processes == null) {
      return false;
    }
    for (ActivityManager.RunningAppProcessInfo process : processes) {
      // Compares the process name, which equals the package name for an app's main process.
      if (process.processName.equals(packageName)
          && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return true;
      }
    }
    return false;
  }
}
