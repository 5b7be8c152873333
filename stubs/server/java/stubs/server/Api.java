package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A replacement for the app's server: the routes under /api/v4/ that the app calls (one table,
 * {@link #ROUTES}), the data they read and change (kept in memory, seeded from seed.json) and the
 * files it lists (stubs/server/files, plus uploads kept in memory). Errors are
 * {"error":{"msg":…}} with the status, as AppUtils.handleHttpError reads them.
 */
final class Api {

  static final String BASE = "https://api.example";
  private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Object LOCK = new Object();

  private static JsonObject db;
  private static final Map<String, String> tokens = new HashMap<>();
  private static final Map<String, String> codes = new HashMap<>();
  private static final Map<String, String> lastCodes = new HashMap<>();
  private static final Map<String, Upload> uploads = new HashMap<>();
  private static final Map<String, JsonArray> devices = new HashMap<>();
  private static int nextId;

  private Api() {
  }

  static final class Upload {
    final String name;
    final byte[] bytes;

    Upload(String name, byte[] bytes) {
      this.name = name;
      this.bytes = bytes;
    }
  }

  static final class Result {
    final int status;
    final String type;
    final byte[] body;

    Result(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  /** A refusal: the status and the message the app shows. */
  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;

    Fail(int status, String msg) {
      super(msg);
      this.status = status;
    }
  }

  static final class Req {
    String[] ids;
    Map<String, String> p;
    Map<String, Upload> files;
    JsonObject user;
    String token;

    String get(String name) {
      String value = p.get(name);
      return value == null ? null : value.trim();
    }

    String need(String name, String msg) {
      String value = get(name);
      if (value == null || value.isEmpty()) {
        throw new Fail(400, msg);
      }
      return value;
    }

    int num(String name, int fallback) {
      try {
        return Integer.parseInt(get(name));
      } catch (RuntimeException e) {
        return fallback;
      }
    }
  }

  interface Handler {
    Object handle(Req r);
  }

  private static final class Route {
    final String method;
    final Pattern path;
    final boolean open;
    final Handler handler;

    Route(String method, String path, boolean open, Handler handler) {
      this.method = method;
      this.path = Pattern.compile("/api/v4/" + path);
      this.open = open;
      this.handler = handler;
    }
  }

  private static Route open(String method, String path, Handler handler) {
    return new Route(method, path, true, handler);
  }

  private static Route auth(String method, String path, Handler handler) {
    return new Route(method, path, false, handler);
  }

  private static final String ID = "(\\d+)";

  /** Every endpoint the app calls. "open" ones are called without a token; one sent is checked. */
  private static final Route[] ROUTES = {
      open("GET", "app_versions", Api::appVersions),
      open("POST", "mobile_verifications", Api::sendCode),
      open("POST", "users/sign_in", Api::signIn),
      open("POST", "users/sign_up", Api::signUp),
      open("PUT", "users/reset_password", Api::resetPassword),
      open("GET", "titles", r -> db.get("titles")),
      open("GET", "districts", Api::districts),
      open("GET", "agreements/(register|withdraw)", r -> o("content", str(db.getAsJsonObject("agreements"), r.ids[0]))),
      open("GET", "guides/(\\w+)", Api::guide),
      auth("GET", "users/refresh_token", r -> token(r.token, r.user)),
      // The IM stand-in (RongIMClient) reads the chat user id before the '@': chat ids are user ids.
      auth("GET", "users/im_token", r -> o("token", s(r.user, "id") + "@" + r.token.substring(0, 8))),
      auth("PUT", "users/full_info", Api::fullInfo),
      auth("GET", "users/profile", r -> user(r.user, true)),
      auth("PUT", "users/profile", Api::profile),
      auth("PUT", "users/avatar", Api::avatar),
      auth("GET", "users/(id_card|doctor_certificate)", Api::certificate),
      auth("POST", "id_cards", Api::uploadIdCard),
      auth("POST", "doctor_certificates", Api::uploadCertificate),
      auth("GET", "users/" + ID, r -> user(need("users", r.ids[0]), false)),
      auth("POST", "devices", Api::addDevice),
      auth("DELETE", "devices", Api::removeDevice),
      auth("GET", "hospitals", Api::hospitals),
      auth("GET", "tips", Api::tips),
      auth("GET", "remote_cases", Api::cases),
      auth("GET", "remote_cases/unsurveyeds", Api::unsurveyed),
      auth("GET", "remote_cases/stats_by_associate", Api::stats),
      auth("GET", "remote_cases/content_templates", Api::templates),
      auth("GET", "remote_cases/" + ID, r -> caseJson(readableCase(r))),
      auth("GET", "remote_cases/" + ID + "/documents", Api::caseDocuments),
      auth("GET", "remote_cases/" + ID + "/documents_total", Api::documentsTotal),
      auth("GET", "remote_cases/" + ID + "/summaries", Api::summaries),
      auth("GET", "remote_cases/" + ID + "/service_logs", Api::serviceLogs),
      auth("POST", "remote_cases/" + ID + "/accept", Api::accept),
      auth("POST", "remote_cases/" + ID + "/feedback", Api::feedback),
      auth("POST", "remote_cases/" + ID + "/diagnosis", Api::diagnosis),
      auth("POST", "remote_cases/" + ID + "/purpose", Api::purpose),
      auth("POST", "remote_cases/" + ID + "/pathology_or_radiology", Api::pathologyOrRadiology),
      auth("POST", "remote_cases/" + ID + "/invite_consultant", Api::invite),
      auth("POST", "remote_cases/" + ID + "/survey", Api::survey),
      auth("GET", "remote_case_documents", Api::uploadedDocuments),
      auth("POST", "remote_case_documents", Api::uploadDocument),
      auth("GET", "remote_case_documents/" + ID, Api::document),
      auth("DELETE", "remote_case_documents/" + ID, Api::deleteDocument),
      auth("GET", "remote_case_surveys/options", r -> db.get("survey_options")),
      auth("GET", "remote_case_surveys", Api::surveys),
      auth("PUT", "remote_case_surveys/read", Api::readSurvey),
      auth("GET", "events", Api::events),
      auth("GET", "events/" + ID, r -> event(need("events", r.ids[0]), r.user, true)),
      auth("GET", "events/" + ID + "/users", Api::eventUsers),
      auth("PUT", "events/" + ID + "/canceled", Api::cancelApplication),
      auth("GET", "users_events", Api::myApplications),
      auth("POST", "users_events", Api::apply),
      auth("GET", "banners", Api::banners),
      auth("GET", "member_points/summary", Api::pointsSummary),
      auth("GET", "member_points", Api::points),
      auth("GET", "gift_skus", r -> page(mapAll(list("gifts"), Api::gift), r, 15)),
      auth("GET", "gift_skus/" + ID, r -> gift(need("gifts", r.ids[0]))),
      auth("POST", "gift_skus/" + ID + "/exchange", Api::exchange),
      auth("GET", "member_point_exchanges", Api::exchanges),
      auth("GET", "member_point_exchanges/" + ID, Api::exchangeDetail),
      auth("GET", "balances/summary", Api::balance),
      auth("GET", "balance_changes", Api::balanceChanges),
      auth("GET", "cash_accounts", Api::cashAccount),
      auth("POST", "balances/withdraw", Api::withdraw),
      auth("GET", "balances/withdraw_introduce", r -> o("content", s(db, "withdraw_introduce"))),
      auth("GET", "im_groups", Api::groups),
      auth("GET", "im_groups/" + ID, Api::group),
      auth("GET", "service_chats", Api::serviceChat),
  };

  // ---------------------------------------------------------------------------------------------
  // Dispatch, data loading, test access

  static void load(File seed) {
    synchronized (LOCK) {
      try (Reader in = new InputStreamReader(Files.newInputStream(seed.toPath()), StandardCharsets.UTF_8)) {
        db = new JsonParser().parse(in).getAsJsonObject();
      } catch (IOException e) {
        throw new IllegalStateException("cannot read " + seed, e);
      }
      tokens.clear();
      codes.clear();
      lastCodes.clear();
      uploads.clear();
      devices.clear();
      nextId = 10000;
      for (JsonObject c : list("cases")) {
        putDefault(c, "is_accept", new JsonPrimitive(false));
        putDefault(c, "disease_desc_or_gross_specimen", new JsonPrimitive(""));
        putDefault(c, "amended_at", c.get("created_at"));
        putDefault(c, "im_group_id", JsonNull.INSTANCE);
        putDefault(c, "logs", new JsonArray());
        putDefault(c, "summaries", new JsonArray());
        for (JsonObject purpose : objects(c.getAsJsonArray("purposes_info"))) {
          normalizePurpose(purpose, s(c, "disease_desc_or_gross_specimen"));
        }
      }
    }
  }

  static String lastCode(String mobile) {
    synchronized (LOCK) {
      return lastCodes.get(mobile);
    }
  }

  static void put(String key, String json) {
    synchronized (LOCK) {
      db.add(key, new JsonParser().parse(json));
    }
  }

  static String devices(String mobile) {
    synchronized (LOCK) {
      JsonObject user = userByMobile(mobile);
      return user == null ? null : devicesOf(user).toString();
    }
  }

  static Result dispatch(String method, String path, Map<String, String> params,
      Map<String, Upload> files, String authorization) {
    synchronized (LOCK) {
      try {
        for (Route route : ROUTES) {
          Matcher m = route.path.matcher(path);
          if (!route.method.equals(method) || !m.matches()) {
            continue;
          }
          Req r = new Req();
          r.ids = new String[m.groupCount()];
          for (int i = 0; i < r.ids.length; i++) {
            r.ids[i] = m.group(i + 1);
          }
          r.p = params;
          r.files = files;
          boolean sent = authorization != null && !authorization.trim().isEmpty();
          String userId = sent ? tokens.get(authorization.trim()) : null;
          if (!route.open || sent) {
            if (userId == null) {
              throw new Fail(401, "登录已失效，请重新登录");
            }
            r.token = authorization.trim();
            r.user = need("users", userId);
          }
          Object out = route.handler.handle(r);
          return json(200, out == null ? new JsonObject() : (JsonElement) out);
        }
        throw new Fail(404, "没有找到请求的内容");
      } catch (Fail f) {
        return error(f.status, f.getMessage());
      }
    }
  }

  static Result error(int status, String msg) {
    return json(status, o("error", o("msg", msg)));
  }

  private static Result json(int status, JsonElement body) {
    return new Result(status, "application/json; charset=utf-8",
        GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
  }

  /** A file the data lists (stubs/server/files) or one uploaded to this server. */
  static Result file(String name) {
    byte[] bytes;
    synchronized (LOCK) {
      Upload upload = uploads.get(name);
      bytes = upload == null ? null : upload.bytes;
    }
    File file = bytes == null ? AppServer.file(name) : null;
    try {
      if (file != null) {
        bytes = Files.readAllBytes(file.toPath());
      }
    } catch (IOException e) {
      bytes = null;
    }
    if (bytes == null) {
      return error(404, "文件不存在");
    }
    String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    String type = ext.equals("png") ? "image/png" : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg"
        : ext.equals("pdf") ? "application/pdf" : ext.equals("mp4") ? "video/mp4"
        : ext.equals("html") ? "text/html; charset=utf-8" : "application/octet-stream";
    return new Result(200, type, bytes);
  }

  // ---------------------------------------------------------------------------------------------
  // Accounts

  private static Object appVersions(Req r) {
    JsonObject out = db.getAsJsonObject("app_versions").deepCopy();
    for (JsonObject version : objects(out.getAsJsonArray("versions"))) {
      version.addProperty("update_url", url(s(version, "update_url")));
    }
    return out;
  }

  private static final List<String> CODE_CATEGORIES =
      Arrays.asList("login", "registration", "reset_password", "diagnosis", "withdraw");

  private static Object sendCode(Req r) {
    String mobile = r.need("mobile", "手机号码不能为空");
    String category = r.need("category", "验证码类型不能为空");
    if (!CODE_CATEGORIES.contains(category)) {
      throw new Fail(400, "验证码类型不正确");
    }
    boolean registered = userByMobile(mobile) != null;
    if (category.equals("registration") && registered) {
      throw new Fail(400, "该手机号已注册，请直接登录");
    }
    if (!category.equals("registration") && !registered) {
      throw new Fail(400, "该手机号尚未注册");
    }
    String code = String.format("%06d", RANDOM.nextInt(1000000));
    codes.put(mobile + "|" + category, code);
    lastCodes.put(mobile, code);
    AppServer.log("verification code for " + mobile + " (" + category + "): " + code);
    return null;
  }

  /** Checks and uses up the last code sent to this mobile for this category. */
  private static void checkCode(String mobile, String category, String code) {
    String sent = codes.get(mobile + "|" + category);
    if (code == null || sent == null || !sent.equals(code.trim())) {
      throw new Fail(400, "验证码错误或已过期");
    }
    codes.remove(mobile + "|" + category);
  }

  private static Object signIn(Req r) {
    String mobile = r.need("username", "手机号码不能为空");
    JsonObject user = userByMobile(mobile);
    if ("code".equals(r.get("login_type"))) {
      if (user == null) {
        throw new Fail(400, "该手机号尚未注册");
      }
      checkCode(mobile, "login", r.need("verification_code", "验证码不能为空"));
    } else if (user == null || !r.need("password", "密码不能为空").equals(s(user, "password"))) {
      throw new Fail(400, "手机号或密码错误");
    }
    return token(issueToken(user), user);
  }

  private static Object signUp(Req r) {
    String mobile = r.need("mobile", "手机号码不能为空");
    String password = r.need("password", "密码不能为空");
    if (userByMobile(mobile) != null) {
      throw new Fail(400, "该手机号已注册，请直接登录");
    }
    checkCode(mobile, "registration", r.need("verification_code", "验证码不能为空"));
    JsonArray roles = new JsonArray();
    roles.add("applicant");
    JsonObject user = o("id", newId(), "mobile", mobile, "password", password, "name", "", "gender", "",
        "roles", roles, "id_card", o("status", "unchecked"), "doctor_certificate", o("status", "unchecked"));
    db.getAsJsonArray("users").add(user);
    return token(issueToken(user), user);
  }

  private static Object resetPassword(Req r) {
    String mobile = r.need("mobile", "手机号码不能为空");
    JsonObject user = userByMobile(mobile);
    if (user == null) {
      throw new Fail(400, "该手机号尚未注册");
    }
    String password = r.need("password", "请输入新密码");
    checkCode(mobile, "reset_password", r.need("verification_code", "请输入验证码"));
    user.addProperty("password", password);
    return null;
  }

  private static Object fullInfo(Req r) {
    JsonObject u = r.user;
    String hospitalId = r.get("hospital_id");
    if (hospitalId != null && find("hospitals", hospitalId) == null) {
      throw new Fail(400, "请选择医院名称");
    }
    String gender = r.get("gender");
    if (gender != null && !gender.equals("男") && !gender.equals("女")) {
      throw new Fail(400, "性别只能是男或女");
    }
    for (String key : new String[] {"name", "gender", "hospital_id", "department", "normalize_title"}) {
      String value = r.get(key);
      if (value != null) {
        if (value.isEmpty()) {
          throw new Fail(400, "资料不能为空");
        }
        u.addProperty(key, value);
      }
    }
    return token(r.token, u);
  }

  private static Object profile(Req r) {
    for (String key : new String[] {"academic_title", "other_title", "skills", "intro", "bio_position",
        "bio_philosophy", "bio_feature", "bio_experience", "bio_achievement"}) {
      String value = r.p.get(key);
      if (value != null) {
        r.user.addProperty(key, value);
      }
    }
    return user(r.user, true);
  }

  private static Object avatar(Req r) {
    r.user.addProperty("avatar", store(upload(r, "avatar_path", "请选择头像图片")));
    return o("avatar_url", url(s(r.user, "avatar")));
  }

  private static Object certificate(Req r) {
    JsonObject c = certificateOf(r.user, r.ids[0]);
    JsonObject out = o("status", s(c, "status"), "status_desc", statusDesc(s(c, "status")));
    if (r.ids[0].equals("id_card")) {
      out.addProperty("front", url(s(c, "front")));
      out.addProperty("back", url(s(c, "back")));
    } else {
      out.addProperty("papers", url(s(c, "papers")));
    }
    return out;
  }

  private static Object uploadIdCard(Req r) {
    Upload front = upload(r, "front", "请上传身份证正面照片");
    Upload back = upload(r, "back", "请上传身份证背面照片");
    r.user.add("id_card", o("status", "checking", "front", store(front), "back", store(back)));
    return null;
  }

  private static Object uploadCertificate(Req r) {
    r.user.add("doctor_certificate", o("status", "checking", "papers", store(upload(r, "papers", "请上传执业证书"))));
    return null;
  }

  private static Object addDevice(Req r) {
    String token = r.need("device_token", "设备标识不能为空");
    JsonArray mine = devicesOf(r.user);
    removeWhere(mine, d -> token.equals(s(d, "device_token")));
    JsonObject device = new JsonObject();
    for (String key : new String[] {"platform", "device_token", "version", "bundle_config", "app_version",
        "system_version"}) {
      device.addProperty(key, r.get(key));
    }
    mine.add(device);
    return device;
  }

  private static Object removeDevice(Req r) {
    String token = r.need("device_token", "设备标识不能为空");
    removeWhere(devicesOf(r.user), d -> token.equals(s(d, "device_token")));
    return null;
  }

  private static Object hospitals(Req r) {
    String city = r.get("city");
    String keyword = r.get("keyword");
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject h : list("hospitals")) {
      if ((isEmpty(city) || city.equals(s(h, "city"))) && contains(s(h, "name"), keyword)) {
        found.add(o("id", s(h, "id"), "name", s(h, "name"), "name_pinyin", s(h, "name_pinyin"), "city", s(h, "city")));
      }
    }
    found.sort(Comparator.comparing(h -> s(h, "name_pinyin")));
    return array(found);
  }

  private static Object districts(Req r) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject c : list("cities")) {
      if (contains(s(c, "city"), r.get("keyword"))) {
        found.add(c);
      }
    }
    found.sort(Comparator.comparing(c -> s(c, "city_pinyin")));
    return array(found);
  }

  // ---------------------------------------------------------------------------------------------
  // Consultation cases

  private static final List<String> CASE_SCOPES = Arrays.asList("pending", "completed", "all");

  private static Object tips(Req r) {
    boolean unread = false;
    for (JsonObject c : list("cases")) {
      JsonObject survey = obj(c, "survey");
      unread |= isMine(c, "consultant", r.user) && survey != null && !survey.get("read").getAsBoolean();
    }
    List<JsonObject> events = list("events");
    return o("study", events.isEmpty() ? "" : s(events.get(0), "id"), "survey", unread);
  }

  private static Object cases(Req r) {
    String role = r.get("query_type") == null ? "consultant" : r.get("query_type");
    if (!role.equals("consultant") && !role.equals("applicant")) {
      throw new Fail(400, "查询类型不正确");
    }
    String scope = r.get("scope") == null ? "all" : r.get("scope");
    if (!CASE_SCOPES.contains(scope)) {
      throw new Fail(400, "查询范围不正确");
    }
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject c : list("cases")) {
      String status = s(c, "status");
      boolean inScope = scope.equals("all")
          || (scope.equals("completed") ? status.equals("sent") || status.equals("completed")
          : role.equals("consultant") ? status.equals("assigned")
          : Arrays.asList("pending", "preparing", "assigned").contains(status));
      if (isMine(c, role, r.user) && inScope && matches(c, r)) {
        found.add(c);
      }
    }
    found.sort(Comparator.comparing((JsonObject c) -> s(c, "created_at")).reversed());
    return caseList(found, r, found.size());
  }

  private static boolean matches(JsonObject c, Req r) {
    String keyword = r.get("keyword");
    return (isEmpty(r.get("status")) || r.get("status").equals(s(c, "status")))
        && (isEmpty(r.get("category")) || r.get("category").equals(s(c, "category")))
        && (contains(s(c, "patient_name"), keyword) || contains(s(current(c), "primary_diagnosis"), keyword));
  }

  private static JsonObject caseList(List<JsonObject> cases, Req r, int total) {
    return o("total_count", String.valueOf(total), "remote_cases", page(mapAll(cases, Api::caseJson), r, 20));
  }

  private static Object unsurveyed(Req r) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject c : list("cases")) {
      if (isMine(c, "applicant", r.user) && s(c, "status").equals("sent") && obj(c, "survey") == null) {
        found.add(c);
      }
    }
    found.sort(Comparator.comparing(c -> s(c, "amended_at")));
    return caseList(found, r, found.size());
  }

  /** Cases applied for by doctors whom this user invited. */
  private static Object stats(Req r) {
    List<JsonObject> found = new ArrayList<>();
    SimpleDateFormat day = format("yyyy-MM-dd");
    Calendar yesterday = Calendar.getInstance(day.getTimeZone());
    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    String month = format("yyyy-MM").format(new Date());
    int monthCount = 0;
    int yesterdayCount = 0;
    for (JsonObject c : list("cases")) {
      JsonObject applicant = find("users", s(c, "applicant"));
      if (applicant != null && s(r.user, "id").equals(s(applicant, "inviter"))) {
        found.add(c);
        monthCount += s(c, "created_at").startsWith(month) ? 1 : 0;
        yesterdayCount += s(c, "created_at").startsWith(day.format(yesterday.getTime())) ? 1 : 0;
      }
    }
    found.sort(Comparator.comparing((JsonObject c) -> s(c, "created_at")).reversed());
    JsonObject out = caseList(found, r, found.size());
    out.addProperty("total_count", found.size());
    out.addProperty("create_current_month_count", String.valueOf(monthCount));
    out.addProperty("create_yesterday_count", String.valueOf(yesterdayCount));
    return out;
  }

  private static Object templates(Req r) {
    JsonElement templates = db.getAsJsonObject("templates").get(r.need("category", "模板类型不能为空"));
    if (templates == null) {
      throw new Fail(400, "模板类型不正确");
    }
    return o("templates", templates);
  }

  private static Object guide(Req r) {
    String page = s(db.getAsJsonObject("guides"), r.ids[0]);
    if (page == null) {
      throw new Fail(404, "没有找到请求的内容");
    }
    return o("url", url(page));
  }

  private static Object caseDocuments(Req r) {
    JsonObject c = readableCase(r);
    String category = r.get("category");
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject d : documentsOf(c)) {
      if (isEmpty(category) || category.equals(s(d, "category"))) {
        found.add(d);
      }
    }
    found.sort(Comparator.comparing(d -> s(d, "collected_at")));
    JsonArray out = new JsonArray();
    for (JsonObject d : found) {
      out.add(documentJson(d, 1, r.num("sub_per_page", 30)));
    }
    return out;
  }

  private static Object documentsTotal(Req r) {
    JsonObject c = readableCase(r);
    JsonObject totals = new JsonObject();
    for (String category : new String[] {"applicant_form", "case_history", "case_history_summary", "examination",
        "lab_test", "medical_advice", "physical_exam", "temperature_chart"}) {
      int count = 0;
      for (JsonObject d : documentsOf(c)) {
        count += category.equals(s(d, "category")) ? 1 : 0;
      }
      totals.addProperty(category, count);
    }
    totals.addProperty("survey", obj(c, "survey") == null ? 0 : 1);
    return totals;
  }

  private static Object summaries(Req r) {
    JsonArray out = new JsonArray();
    for (JsonObject card : objects(readableCase(r).getAsJsonArray("summaries"))) {
      JsonObject copy = card.deepCopy();
      for (String key : new String[] {"button_items", "text_items", "attachment_items"}) {
        putDefault(copy, key, new JsonArray());
      }
      for (JsonObject item : objects(copy.getAsJsonArray("attachment_items"))) {
        item.addProperty("url", url(s(item, "url")));
      }
      out.add(copy);
    }
    return out;
  }

  private static Object serviceLogs(Req r) {
    JsonArray out = new JsonArray();
    JsonArray logs = readableCase(r).getAsJsonArray("logs");
    for (int i = logs.size() - 1; i >= 0; i--) {
      JsonArray log = logs.get(i).getAsJsonArray();
      out.add(o("created_at", log.get(0).getAsString(), "content", log.get(1).getAsString()));
    }
    return out;
  }

  private static Object accept(Req r) {
    JsonObject c = caseAs(r, "consultant", "assigned");
    if (c.get("is_accept").getAsBoolean()) {
      throw new Fail(400, "您已接受该会诊");
    }
    c.addProperty("is_accept", true);
    changed(c, "会诊专家已接受会诊");
    return null;
  }

  private static final Map<String, String> REASONS = new HashMap<>();

  static {
    REASONS.put("missing_documents", "资料不齐全");
    REASONS.put("wrong_department", "专业不对口");
    REASONS.put("wrong_purpose", "会诊目的不明确");
    REASONS.put("absent", "专家暂停接诊");
    REASONS.put("other", "其他原因");
  }

  private static Object feedback(Req r) {
    JsonObject c = caseAs(r, "consultant", "assigned");
    String reason = REASONS.get(r.need("reason", "请选择原因"));
    if (reason == null) {
      throw new Fail(400, "原因不正确");
    }
    String memo = r.get("memo") == null ? "" : r.get("memo");
    if ("false".equals(r.get("is_reject"))) {
      changed(c, "会诊专家反馈：" + reason + (memo.isEmpty() ? "" : "，" + memo));
      return null;
    }
    c.add("consultant", JsonNull.INSTANCE);
    c.addProperty("status", "pending");
    c.addProperty("is_accept", false);
    current(c).add("diagnosis_info", new JsonArray());
    changed(c, "会诊专家退回了会诊申请：" + reason + (memo.isEmpty() ? "" : "，" + memo));
    return null;
  }

  private static Object diagnosis(Req r) {
    JsonObject c = caseAs(r, "consultant", "assigned");
    JsonObject info = current(c).getAsJsonArray("diagnosis_info").get(0).getAsJsonObject();
    String category = r.need("category", "提交类型不能为空");
    String[] keys = {"diagnosis", "impression_diagnosis", "informal_diagnosis"};
    if (category.equals("draft")) {
      for (String key : keys) {
        info.addProperty(key + "_draft", r.get(key) == null ? "" : r.get(key));
      }
      return null;
    }
    if (!category.equals("formal")) {
      throw new Fail(400, "提交类型不正确");
    }
    if (!c.get("is_accept").getAsBoolean()) {
      throw new Fail(400, "请先接受会诊");
    }
    r.need("diagnosis", "请输入会诊意见");
    if (r.get("verification_value") != null) {
      checkCode(s(r.user, "mobile"), "diagnosis", r.get("verification_value"));
    }
    for (String key : keys) {
      info.addProperty(key, r.get(key) == null ? "" : r.get(key));
    }
    info.addProperty("status", "diagnosed");
    info.addProperty("diagnosed_at", now());
    c.addProperty("status", "sent");
    changed(c, "会诊专家已提交会诊意见");
    return null;
  }

  /** A supplementary question: a new round, again with the same consultant. */
  private static Object purpose(Req r) {
    JsonObject c = caseAs(r, "applicant", "sent");
    JsonObject last = current(c);
    JsonArray diagnoses = new JsonArray();
    diagnoses.add(o("consultant", s(c, "consultant"), "status", "assigned"));
    JsonObject round = o("category", r.get("category") == null ? "" : r.get("category"),
        "description", r.need("description", "请填写会诊目的"),
        "primary_diagnosis", isEmpty(r.get("primary_diagnosis")) ? s(last, "primary_diagnosis") : r.get("primary_diagnosis"),
        "diagnosis_info", diagnoses);
    normalizePurpose(round, s(c, "disease_desc_or_gross_specimen"));
    JsonArray rounds = new JsonArray();
    rounds.add(round);
    rounds.addAll(c.getAsJsonArray("purposes_info"));
    c.add("purposes_info", rounds);
    c.addProperty("status", "assigned");
    c.addProperty("is_accept", false);
    changed(c, "申请医生发起了补充提问");
    return null;
  }

  private static Object pathologyOrRadiology(Req r) {
    JsonObject c = caseAs(r, "applicant", "preparing");
    if (r.p.containsKey("description")) {
      current(c).addProperty("description", r.get("description"));
    } else if (r.p.containsKey("disease_desc_or_gross_specimen")) {
      c.addProperty("disease_desc_or_gross_specimen", r.get("disease_desc_or_gross_specimen"));
      current(c).addProperty("disease_desc_or_gross_specimen", r.get("disease_desc_or_gross_specimen"));
    } else {
      throw new Fail(400, "内容不能为空");
    }
    c.addProperty("amended_at", now());
    return null;
  }

  private static Object invite(Req r) {
    JsonObject c = caseAs(r, "applicant", "preparing");
    if (isEmpty(s(current(c), "description")) || isEmpty(s(c, "disease_desc_or_gross_specimen"))) {
      throw new Fail(400, "请先填写会诊目的和病情描述");
    }
    c.addProperty("status", "pending");
    changed(c, "已邀请专家会诊，等待分配专家");
    return null;
  }

  private static Object survey(Req r) {
    JsonObject c = readableCase(r);
    if (!isMine(c, "applicant", r.user)) {
      throw new Fail(403, "无权操作该会诊");
    }
    if (!s(c, "status").equals("sent") && !s(c, "status").equals("completed")) {
      throw new Fail(400, "会诊意见尚未提交，暂不能反馈");
    }
    if (obj(c, "survey") != null) {
      throw new Fail(400, "您已提交过反馈");
    }
    int star;
    try {
      star = Math.round(Float.parseFloat(r.need("star", "需要您给打个综合评分哦")));
    } catch (NumberFormatException e) {
      star = 0;
    }
    if (star < 1 || star > 5) {
      throw new Fail(400, "需要您给打个综合评分哦");
    }
    JsonObject survey = o("id", newId(), "star", star, "read", false, "created_at", now(),
        "final_diagnosis", r.get("final_diagnosis") == null ? "" : r.get("final_diagnosis"),
        "other_opinion", r.get("other_opinion") == null ? "" : r.get("other_opinion"));
    String[][] choices = {{"opinion_expression", "请选择一项意见表达"}, {"treatment_effect", "请选择一项治疗效果"},
        {"opinion_exec", "请选择一项检查效果"}};
    for (String[] choice : choices) {
      String value = r.get(choice[0]);
      if ((value != null || choice[0].equals("opinion_expression")) && option(choice[0], value) == null) {
        throw new Fail(400, choice[1]);
      }
      survey.addProperty(choice[0], value);
    }
    c.add("survey", survey);
    changed(c, "申请医生已提交会诊反馈");
    return null;
  }

  private static Object surveys(Req r) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject c : list("cases")) {
      if (isMine(c, "consultant", r.user) && obj(c, "survey") != null) {
        found.add(c);
      }
    }
    found.sort(Comparator.comparing((JsonObject c) -> s(obj(c, "survey"), "created_at")).reversed());
    return o("remote_case_surveys", page(mapAll(found, Api::surveyJson), r, 20));
  }

  private static Object readSurvey(Req r) {
    String id = r.need("remote_case_survey_id", "反馈不存在");
    for (JsonObject c : list("cases")) {
      JsonObject survey = obj(c, "survey");
      if (survey != null && id.equals(s(survey, "id")) && isMine(c, "consultant", r.user)) {
        survey.addProperty("read", true);
        return null;
      }
    }
    throw new Fail(404, "反馈不存在");
  }

  // Documents

  private static Object uploadedDocuments(Req r) {
    r.ids = new String[] {r.need("remote_case_id", "会诊编号不能为空")};
    List<JsonObject> docs = documentsOf(readableCase(r));
    docs.sort(Comparator.comparing(d -> d.get("rank").getAsInt()));
    return array(mapAll(docs, d -> documentJson(d, 1, 30)));
  }

  private static Object uploadDocument(Req r) {
    r.ids = new String[] {r.need("remote_case_id", "会诊编号不能为空")};
    JsonObject c = readableCase(r);
    if (!isMine(c, "applicant", r.user)) {
      throw new Fail(403, "无权操作该会诊");
    }
    String file = store(upload(r, "file_path", "请选择要上传的图片"));
    String name = r.files.get("file_path").name;
    JsonObject doc = o("id", newId(), "case", s(c, "id"), "category", "case_history", "name", name,
        "type", file.endsWith(".png") ? "image/png" : file.endsWith(".pdf") ? "application/pdf"
            : file.endsWith(".mp4") ? "video/mp4" : "image/jpeg",
        "file", file, "rank", r.num("rank", 0), "collected_at", now());
    db.getAsJsonArray("documents").add(doc);
    c.addProperty("amended_at", now());
    return documentJson(doc, 1, 30);
  }

  private static Object document(Req r) {
    JsonObject d = need("documents", r.ids[0]);
    r.ids = new String[] {s(d, "case")};
    readableCase(r);
    return documentJson(d, Math.max(1, r.num("sub_page", 1)), r.num("sub_per_page", 30));
  }

  private static Object deleteDocument(Req r) {
    JsonObject d = need("documents", r.ids[0]);
    r.ids = new String[] {s(d, "case")};
    if (!isMine(readableCase(r), "applicant", r.user)) {
      throw new Fail(403, "无权删除该资料");
    }
    removeWhere(db.getAsJsonArray("documents"), x -> x == d);
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // Study events

  private static final Map<String, String> EVENT_STATUS = names("apply", "报名中", "due", "报名已截止",
      "doing", "进行中", "ended", "已结束");
  private static final Map<String, String> APPLICATION_STATUS = names("accepted", "已报名", "doing", "进修中",
      "ended", "已结束", "rejected", "未通过", "canceled", "已取消");
  private static final List<String> ACTIVE = Arrays.asList("accepted", "doing", "ended");

  private static Object events(Req r) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject e : list("events")) {
      if ((isEmpty(r.get("category")) || r.get("category").equals(s(e, "category")))
          && (isEmpty(r.get("status")) || r.get("status").equals(s(e, "status")))
          && contains(s(e, "title"), r.get("keyword"))) {
        found.add(event(e, r.user, false));
      }
    }
    return page(found, r, 20);
  }

  private static JsonObject event(JsonObject e, JsonObject user, boolean detail) {
    List<JsonObject> applied = applicationsOf(e);
    JsonObject hospital = find("hospitals", s(e, "hospital_id"));
    JsonElement limit = e.get("users_limit");
    JsonObject out = o("id", s(e, "id"), "title", s(e, "title"), "category_name", s(e, "category_name"),
        "status", s(e, "status"), "status_name", EVENT_STATUS.get(s(e, "status")),
        "users_limit", limit == null ? null : limit.getAsString(), "users_count", String.valueOf(applied.size()),
        "available_seats", limit == null ? null : String.valueOf(limit.getAsInt() - applied.size()),
        "hospital_name", s(hospital, "name"), "hospital_logo", url("logo.png"), "department", s(e, "department"),
        "start_at", s(e, "start_at"), "end_at", s(e, "end_at"), "total_days", s(e, "total_days"));
    if (!detail) {
      return out;
    }
    JsonObject mine = null;
    JsonArray users = new JsonArray();
    for (JsonObject a : applied) {
      users.add(o("avatar_url", url(s(find("users", s(a, "user")), "avatar"))));
      mine = s(a, "user").equals(s(user, "id")) ? a : mine;
    }
    JsonArray plans = new JsonArray();
    for (JsonObject plan : objects(e.getAsJsonArray("plans"))) {
      int count = 0;
      for (JsonObject a : applied) {
        count += a.getAsJsonArray("plans").contains(plan.get("id")) ? 1 : 0;
      }
      int planLimit = plan.has("users_limit") ? plan.get("users_limit").getAsInt() : 0;
      plans.add(o("id", s(plan, "id"), "name", s(plan, "name"), "price", plan.get("price").getAsInt(),
          "users_limit", planLimit, "users_count", count,
          "available_seats", planLimit > 0 ? String.valueOf(planLimit - count) : null));
    }
    out.addProperty("summary", s(e, "summary"));
    out.addProperty("content_url", url(s(e, "content")));
    out.addProperty("is_accepted", mine != null);
    out.addProperty("price", mine == null ? 0 : price(mine));
    out.add("users", users);
    out.add("event_plans", plans);
    return out;
  }

  private static Object eventUsers(Req r) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject a : applicationsOf(need("events", r.ids[0]))) {
      JsonObject u = find("users", s(a, "user"));
      found.add(o("avatar_url", url(s(u, "avatar")), "doctor_info",
          o("name", s(a, "name"), "department", s(a, "department"), "normalize_title", str(u, "normalize_title"))));
    }
    return page(found, r, 20);
  }

  private static Object apply(Req r) {
    JsonObject e = need("events", r.need("event_id", "活动不存在"));
    if (!s(e, "status").equals("apply")) {
      throw new Fail(400, "报名已截止");
    }
    List<JsonObject> applied = applicationsOf(e);
    for (JsonObject a : applied) {
      if (s(a, "user").equals(s(r.user, "id"))) {
        throw new Fail(400, "您已报名该活动");
      }
    }
    if (e.has("users_limit") && applied.size() >= e.get("users_limit").getAsInt()) {
      throw new Fail(400, "名额已满");
    }
    JsonArray plans = new JsonArray();
    for (String id : r.need("event_plans", "请选择项目").split(",")) {
      if (id.trim().isEmpty()) {
        continue;
      }
      JsonObject plan = null;
      for (JsonObject p : objects(e.getAsJsonArray("plans"))) {
        plan = id.trim().equals(s(p, "id")) ? p : plan;
      }
      if (plan == null) {
        throw new Fail(400, "请选择项目");
      }
      int count = 0;
      for (JsonObject a : applied) {
        count += a.getAsJsonArray("plans").contains(plan.get("id")) ? 1 : 0;
      }
      if (plan.has("users_limit") && count >= plan.get("users_limit").getAsInt()) {
        throw new Fail(400, s(plan, "name") + "名额已满");
      }
      plans.add(s(plan, "id"));
    }
    if (plans.size() == 0) {
      throw new Fail(400, "请选择项目");
    }
    db.getAsJsonArray("users_events").add(o("id", newId(), "event", s(e, "id"), "user", s(r.user, "id"),
        "plans", plans, "status", "accepted", "created_at", now(), "name", r.need("name", "姓名不能为空"),
        "mobile", r.need("mobile", "手机号不能为空"), "department", r.need("department", "科室不能为空"),
        "note", r.get("note") == null ? "" : r.get("note")));
    return null;
  }

  private static Object cancelApplication(Req r) {
    for (JsonObject a : applicationsOf(need("events", r.ids[0]))) {
      if (s(a, "user").equals(s(r.user, "id"))) {
        if (!s(a, "status").equals("accepted")) {
          throw new Fail(400, "当前状态不能取消报名");
        }
        a.addProperty("status", "canceled");
        return null;
      }
    }
    throw new Fail(400, "您还没有报名该活动");
  }

  private static Object myApplications(Req r) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject a : list("users_events")) {
      JsonObject e = find("events", s(a, "event"));
      if (s(a, "user").equals(s(r.user, "id"))
          && (isEmpty(r.get("category")) || r.get("category").equals(s(e, "category")))) {
        found.add(o("id", s(a, "id"), "status", s(a, "status"), "status_name", APPLICATION_STATUS.get(s(a, "status")),
            "created_at", s(a, "created_at"), "department", s(a, "department"), "price", String.valueOf(price(a)),
            "event", event(e, r.user, false)));
      }
    }
    found.sort(Comparator.comparing((JsonObject a) -> s(a, "created_at")).reversed());
    return page(found, r, 20);
  }

  // ---------------------------------------------------------------------------------------------
  // Points and gifts

  private static Object banners(Req r) {
    JsonArray out = new JsonArray();
    for (JsonObject b : list("banners")) {
      out.add(o("picture_750_url", url(s(b, "picture")), "owner_type", s(b, "owner_type"),
          "owner_id", s(b, "owner_id"), "url", isEmpty(s(b, "url")) ? "" : url(s(b, "url"))));
    }
    return out;
  }

  private static Object pointsSummary(Req r) {
    int reward = 0;
    int consume = 0;
    for (JsonObject entry : objects(wallet(r.user).getAsJsonArray("points"))) {
      int points = entry.get("points").getAsInt();
      reward += Math.max(points, 0);
      consume += Math.max(-points, 0);
    }
    return o("total", String.valueOf(reward - consume), "reward_total", String.valueOf(reward),
        "consume_total", String.valueOf(consume));
  }

  private static Object points(Req r) {
    String type = r.get("query_type") == null ? "all" : r.get("query_type");
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject entry : objects(wallet(r.user).getAsJsonArray("points"))) {
      int points = entry.get("points").getAsInt();
      if (type.equals("all") || (type.equals("reward") ? points > 0 : type.equals("consume") && points < 0)) {
        found.add(entry);
      }
    }
    Collections.reverse(found);
    return page(found, r, 1000);
  }

  private static JsonObject gift(JsonObject g) {
    JsonArray pictures = new JsonArray();
    String picture = url(s(g, "picture"));
    pictures.add(o("picture_185_url", picture, "picture_350_url", picture, "picture_750_url", picture,
        "picture_path", "gifts/" + s(g, "id") + "/" + s(g, "picture")));
    return o("id", s(g, "id"), "name", s(g, "name"), "price_in_points", s(g, "price"), "status", s(g, "status"),
        "description", s(g, "description"), "cover_pictures", pictures, "detail_pictures", pictures);
  }

  private static Object exchange(Req r) {
    JsonObject g = need("gifts", r.ids[0]);
    if (s(g, "status").equals("ready")) {
      throw new Fail(400, "该商品即将上线，暂不能兑换");
    }
    int amount = r.num("amount", 0);
    if (amount < 1) {
      throw new Fail(400, "兑换数量不正确");
    }
    int cost = g.get("price").getAsInt() * amount;
    int total = Integer.parseInt(s((JsonObject) pointsSummary(r), "total"));
    if (cost > total) {
      throw new Fail(400, "积分不足");
    }
    JsonObject wallet = wallet(r.user);
    wallet.getAsJsonArray("points").add(o("category", "兑换" + s(g, "name"), "points", String.valueOf(-cost),
        "created_at", now()));
    JsonObject record = o("id", newId(), "gift", s(g, "id"), "amount", amount, "status", "pending", "exchanged_at", now());
    wallet.getAsJsonArray("exchanges").add(record);
    return exchangeJson(record);
  }

  private static JsonObject exchangeJson(JsonObject x) {
    JsonObject g = gift(find("gifts", s(x, "gift")));
    return o("id", s(x, "id"), "gift_name", s(g, "name"), "gift_price_in_points", s(g, "price_in_points"),
        "gift_description", s(g, "description"), "exchanged_at", s(x, "exchanged_at"),
        "exchange_amount", s(x, "amount"), "status", s(x, "status"),
        "cover_pictures", g.get("cover_pictures"), "detail_pictures", g.get("detail_pictures"));
  }

  private static Object exchanges(Req r) {
    List<JsonObject> found = objects(wallet(r.user).getAsJsonArray("exchanges"));
    Collections.reverse(found);
    return page(mapAll(found, Api::exchangeJson), r, 15);
  }

  private static Object exchangeDetail(Req r) {
    for (JsonObject x : objects(wallet(r.user).getAsJsonArray("exchanges"))) {
      if (r.ids[0].equals(s(x, "id"))) {
        return exchangeJson(x);
      }
    }
    throw new Fail(404, "兑换记录不存在");
  }

  // ---------------------------------------------------------------------------------------------
  // Wallet

  private static BigDecimal balanceOf(JsonObject user) {
    BigDecimal total = BigDecimal.ZERO;
    for (JsonObject change : objects(wallet(user).getAsJsonArray("balance_changes"))) {
      total = total.add(new BigDecimal(s(change, "change_amount")));
    }
    return total.setScale(2);
  }

  private static Object balance(Req r) {
    String total = balanceOf(r.user).toPlainString();
    return o("total_balance", total, "disposable_balance", total, "non_disposable_balance", "0.00");
  }

  private static Object balanceChanges(Req r) {
    List<JsonObject> found = new ArrayList<>();
    BigDecimal running = BigDecimal.ZERO;
    for (JsonObject change : objects(wallet(r.user).getAsJsonArray("balance_changes"))) {
      running = running.add(new BigDecimal(s(change, "change_amount")));
      JsonObject copy = change.deepCopy();
      copy.addProperty("current_balance", running.setScale(2).toPlainString());
      found.add(copy);
    }
    Collections.reverse(found);
    return page(found, r, 1000);
  }

  private static Object cashAccount(Req r) {
    String category = r.get("category") == null ? "bank_card" : r.get("category");
    JsonObject account = obj(wallet(r.user).getAsJsonObject("cash_accounts"), category);
    return account != null ? account : o("account", null, "account_name", "");
  }

  private static Object withdraw(Req r) {
    String category = r.get("category") == null ? "bank_card" : r.get("category");
    if (!category.equals("bank_card") && !category.equals("alipay")) {
      throw new Fail(400, "提现方式不正确");
    }
    String account = r.need("account", category.equals("alipay") ? "支付宝账号不能为空" : "银行卡卡号不能为空")
        .replace(" ", "");
    String status = s(certificateOf(r.user, "id_card"), "status");
    if (!status.equals("checking") && !status.equals("checked")) {
      throw new Fail(400, "请先完成实名认证");
    }
    BigDecimal amount;
    try {
      amount = new BigDecimal(r.need("amount", "请输入提现金额")).setScale(2);
    } catch (ArithmeticException | NumberFormatException e) {
      throw new Fail(400, "提现金额不正确");
    }
    if (amount.compareTo(BigDecimal.ONE) < 0) {
      throw new Fail(400, "提现金额需大于或等于1元");
    }
    if (amount.compareTo(balanceOf(r.user)) > 0) {
      throw new Fail(400, "提现金额超过可提现余额");
    }
    checkCode(s(r.user, "mobile"), "withdraw", r.need("verification_code", "验证码不能为空"));
    JsonObject wallet = wallet(r.user);
    wallet.getAsJsonObject("cash_accounts").add(category,
        o("account", account, "account_name", r.get("account_name") == null ? "" : r.get("account_name")));
    wallet.getAsJsonArray("balance_changes").add(o("category", "提现", "change_amount",
        amount.negate().toPlainString(), "created_at", now()));
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // Chat groups

  private static Object groups(Req r) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject g : list("im_groups")) {
      if (isMember(g, r.user)) {
        found.add(groupJson(g, r.user));
      }
    }
    return page(found, r, 50);
  }

  private static Object group(Req r) {
    JsonObject g = need("im_groups", r.ids[0]);
    if (!isMember(g, r.user)) {
      throw new Fail(403, "您不在该群组中");
    }
    return groupJson(g, r.user);
  }

  private static JsonObject groupJson(JsonObject g, JsonObject me) {
    JsonObject c = find("cases", s(g, "case"));
    JsonArray users = new JsonArray();
    for (JsonElement member : g.getAsJsonArray("members")) {
      JsonObject u = find("users", member.getAsJsonArray().get(0).getAsString());
      users.add(o("id", s(u, "id"), "name", s(u, "name"), "avatar_url", url(s(u, "avatar")),
          "im_group_role", member.getAsJsonArray().get(1).getAsString(), "is_current_user", u == me,
          "doctor_title", str(u, "normalize_title"), "doctor_department", str(u, "department")));
    }
    return o("id", s(g, "id"), "name", s(c, "patient_name"), "is_gag", g.has("is_gag") && g.get("is_gag").getAsBoolean(),
        "unread_message", 0, "users", users, "remote_case", o("id", s(c, "id"), "patient_name", s(c, "patient_name"),
            "patient_gender", s(c, "patient_gender"), "patient_age", s(c, "patient_age"),
            "primary_diagnosis", s(current(c), "primary_diagnosis")));
  }

  private static Object serviceChat(Req r) {
    JsonObject chat = db.getAsJsonObject("service_chat");
    return o("id", s(chat, "id"), "name", s(chat, "name"), "avatar", url(s(chat, "avatar")));
  }

  // ---------------------------------------------------------------------------------------------
  // JSON the app reads

  private static String issueToken(JsonObject user) {
    String token = String.format("%016x%016x", RANDOM.nextLong(), RANDOM.nextLong());
    tokens.put(token, s(user, "id"));
    return token;
  }

  private static JsonObject token(String token, JsonObject user) {
    return o("token", token, "user", user(user, true));
  }

  private static JsonObject user(JsonObject u, boolean self) {
    String idStatus = s(certificateOf(u, "id_card"), "status");
    String certStatus = s(certificateOf(u, "doctor_certificate"), "status");
    boolean certified = certStatus.equals("checked");
    JsonObject out = o("id", s(u, "id"), "name", str(u, "name"), "gender", str(u, "gender"),
        "avatar_url", url(s(u, "avatar")), "roles", u.get("roles"), "is_certification", certified,
        "certification_status_desc", certified && idStatus.equals("checked") ? "已认证"
            : idStatus.equals("failed") || certStatus.equals("failed") ? "认证未通过"
            : idStatus.equals("checking") || certStatus.equals("checking") ? "认证中" : "未认证",
        "id_card_status", idStatus, "doctor_certificate_status", certStatus, "signature_url", url(s(u, "signature")),
        "doctor_info", find("hospitals", s(u, "hospital_id")) == null ? null : doctor(u));
    if (self) {
      out.addProperty("mobile", s(u, "mobile"));
    }
    return out;
  }

  /** DoctorInfo and Consultant: the doctor's profile as other screens show it. */
  private static JsonObject doctor(JsonObject u) {
    JsonObject out = o("name", str(u, "name"), "hospital_name", s(find("hospitals", s(u, "hospital_id")), "name"),
        "avatar_url", url(s(u, "avatar")), "signature_url", url(s(u, "signature")),
        "is_certification", s(certificateOf(u, "doctor_certificate"), "status").equals("checked"),
        "inviter_url", url("download.html") + "?inviter=" + s(u, "id"));
    for (String key : new String[] {"department", "normalize_title", "academic_title", "other_title", "skills",
        "intro", "bio_position", "bio_philosophy", "bio_feature", "bio_experience", "bio_achievement"}) {
      out.addProperty(key, str(u, key));
    }
    return out;
  }

  private static final Map<String, String> CASE_STATUS = names("pending", "待分配专家", "preparing", "资料准备中",
      "assigned", "待会诊", "sent", "已出会诊意见", "completed", "已完成", "canceled", "已取消", "transferred", "已转诊");

  private static JsonObject caseJson(JsonObject c) {
    JsonObject now = current(c);
    JsonObject survey = obj(c, "survey");
    int maxRank = 0;
    for (JsonObject d : documentsOf(c)) {
      maxRank = Math.max(maxRank, d.get("rank").getAsInt());
    }
    JsonArray purposes = new JsonArray();
    for (JsonObject purpose : objects(c.getAsJsonArray("purposes_info"))) {
      JsonObject copy = purpose.deepCopy();
      for (JsonObject info : objects(copy.getAsJsonArray("diagnosis_info"))) {
        info.add("consultant", doctor(find("users", s(info, "consultant"))));
      }
      purposes.add(copy);
    }
    String category = s(c, "category");
    String status = s(c, "status");
    return o("id", s(c, "id"), "patient_name", s(c, "patient_name"), "patient_gender", s(c, "patient_gender"),
        "patient_age", s(c, "patient_age"), "category", category,
        "category_desc", category.equals("remote_case_pathology") ? "病理会诊"
            : category.equals("remote_case_radiology") ? "影像会诊" : "远程会诊",
        "created_at", s(c, "created_at"), "amended_at", s(c, "amended_at"), "status", status,
        "status_name", CASE_STATUS.get(status), "primary_diagnosis", s(now, "primary_diagnosis"),
        "purpose", s(now, "description"), "disease_desc_or_gross_specimen", s(c, "disease_desc_or_gross_specimen"),
        "document_max_rank", maxRank, "im_group_id", s(c, "im_group_id"),
        "can_touch", s(c, "consultant") != null && s(c, "im_group_id") != null, "is_accept", c.get("is_accept"),
        "applicant", doctor(find("users", s(c, "applicant"))),
        "remote_case_survey", survey == null ? null : surveyJson(c), "survey_star", survey == null ? 0 : survey.get("star"),
        "unread_message", 0, "purposes_info", purposes);
  }

  private static JsonObject surveyJson(JsonObject c) {
    JsonObject x = obj(c, "survey");
    int star = x.get("star").getAsInt();
    return o("id", s(x, "id"), "remote_case_id", s(c, "id"), "star", star,
        "star_desc", star < 2 ? "会诊没有帮助" : star < 4 ? "会诊有些帮助" : "会诊很有帮助",
        "opinion_expression_desc", str(option("opinion_expression", s(x, "opinion_expression")), "value"),
        "treatment_effect_desc", str(option("treatment_effect", s(x, "treatment_effect")), "value"),
        "opinion_exec_desc", str(option("opinion_exec", s(x, "opinion_exec")), "value"),
        "final_diagnosis", s(x, "final_diagnosis"), "other_opinion", s(x, "other_opinion"), "read", x.get("read"),
        "patient_name", s(c, "patient_name"), "created_at", s(x, "created_at"), "updated_at", s(x, "created_at"));
  }

  /** CaseResources: the file itself, its sub images (paged by sub_page, sub_per_page) and videos. */
  private static JsonObject documentJson(JsonObject d, int subPage, int subPerPage) {
    String id = s(d, "id");
    JsonObject out = fileJson(id, s(d, "name"), "documents/" + id + "/" + s(d, "file"), s(d, "collected_at"));
    out.addProperty("category", s(d, "category"));
    out.addProperty("content_type", s(d, "type"));
    out.addProperty("rank", d.get("rank").getAsInt());
    out.add("cover_file", d.has("cover")
        ? fileJson(id + "-cover", s(d, "name"), "documents/" + id + "/cover/" + s(d, "cover"), s(d, "collected_at")) : null);
    int images = d.has("sub_images") ? d.get("sub_images").getAsInt() : 0;
    JsonArray subImages = new JsonArray();
    for (int i = (subPage - 1) * subPerPage + 1; i <= Math.min(images, subPage * subPerPage); i++) {
      subImages.add(fileJson(id + "-" + i, s(d, "name") + i, "documents/" + id + "/" + i + "/scan.png", s(d, "collected_at")));
    }
    int videos = d.has("sub_videos") ? d.get("sub_videos").getAsInt() : 0;
    JsonArray subVideos = new JsonArray();
    for (int i = 1; i <= videos; i++) {
      JsonObject video = fileJson(id + "-v" + i, s(d, "name") + i, "documents/" + id + "/v" + i + "/video.mp4",
          s(d, "collected_at"));
      video.add("cover_file", fileJson(id + "-v" + i + "-cover", s(d, "name") + i,
          "documents/" + id + "/v" + i + "/scan.png", s(d, "collected_at")));
      subVideos.add(video);
    }
    out.add("sub_images_documents", subImages);
    out.addProperty("sub_image_documents_total_count", images);
    out.add("sub_video_documents", subVideos);
    out.addProperty("sub_video_total_count", String.valueOf(videos));
    return out;
  }

  private static JsonObject fileJson(String id, String name, String path, String collectedAt) {
    String url = url(path);
    return o("id", id, "name", name, "document_url", url, "document_115_url", url, "document_190_url", url,
        "document_path", path, "collected_at", collectedAt, "created_at", collectedAt,
        "file_origin", "upload", "file_ownership", "applicant");
  }

  // ---------------------------------------------------------------------------------------------
  // Lookups

  private static JsonObject readableCase(Req r) {
    JsonObject c = need("cases", r.ids[0]);
    JsonObject applicant = find("users", s(c, "applicant"));
    if (!isMine(c, "applicant", r.user) && !isMine(c, "consultant", r.user)
        && !s(r.user, "id").equals(s(applicant, "inviter"))) {
      throw new Fail(403, "无权查看该会诊");
    }
    return c;
  }

  /** The case, if this user is its applicant or consultant and it is in the given status. */
  private static JsonObject caseAs(Req r, String role, String status) {
    JsonObject c = readableCase(r);
    if (!isMine(c, role, r.user)) {
      throw new Fail(403, "无权操作该会诊");
    }
    if (!status.equals(s(c, "status"))) {
      throw new Fail(400, "该会诊当前状态为“" + CASE_STATUS.get(s(c, "status")) + "”，不能进行此操作");
    }
    return c;
  }

  private static boolean isMine(JsonObject c, String role, JsonObject user) {
    return s(user, "id").equals(s(c, role));
  }

  private static JsonObject current(JsonObject c) {
    return c.getAsJsonArray("purposes_info").get(0).getAsJsonObject();
  }

  private static void changed(JsonObject c, String log) {
    String time = now();
    c.addProperty("amended_at", time);
    JsonArray entry = new JsonArray();
    entry.add(time);
    entry.add(log);
    c.getAsJsonArray("logs").add(entry);
  }

  private static void normalizePurpose(JsonObject purpose, String diseaseDesc) {
    for (String key : new String[] {"category", "description", "primary_diagnosis"}) {
      putDefault(purpose, key, new JsonPrimitive(""));
    }
    putDefault(purpose, "disease_desc_or_gross_specimen", new JsonPrimitive(diseaseDesc));
    for (JsonObject info : objects(purpose.getAsJsonArray("diagnosis_info"))) {
      putDefault(info, "diagnosed_at", JsonNull.INSTANCE);
      for (String key : new String[] {"diagnosis", "impression_diagnosis", "informal_diagnosis"}) {
        putDefault(info, key, new JsonPrimitive(""));
        putDefault(info, key + "_draft", new JsonPrimitive(""));
      }
    }
  }

  private static List<JsonObject> documentsOf(JsonObject c) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject d : list("documents")) {
      if (s(c, "id").equals(s(d, "case"))) {
        found.add(d);
      }
    }
    return found;
  }

  private static JsonObject option(String list, String key) {
    for (JsonObject option : objects(db.getAsJsonObject("survey_options").getAsJsonArray(list))) {
      if (s(option, "key").equals(key)) {
        return option;
      }
    }
    return null;
  }

  private static List<JsonObject> applicationsOf(JsonObject e) {
    List<JsonObject> found = new ArrayList<>();
    for (JsonObject a : list("users_events")) {
      if (s(a, "event").equals(s(e, "id")) && ACTIVE.contains(s(a, "status"))) {
        found.add(a);
      }
    }
    return found;
  }

  private static int price(JsonObject application) {
    int total = 0;
    for (JsonObject plan : objects(find("events", s(application, "event")).getAsJsonArray("plans"))) {
      total += application.getAsJsonArray("plans").contains(plan.get("id")) ? plan.get("price").getAsInt() : 0;
    }
    return total;
  }

  private static JsonObject wallet(JsonObject user) {
    JsonObject wallets = db.getAsJsonObject("wallets");
    if (!wallets.has(s(user, "id"))) {
      wallets.add(s(user, "id"), o("points", new JsonArray(), "exchanges", new JsonArray(),
          "balance_changes", new JsonArray(), "cash_accounts", new JsonObject()));
    }
    return wallets.getAsJsonObject(s(user, "id"));
  }

  private static JsonObject certificateOf(JsonObject user, String kind) {
    JsonObject c = obj(user, kind);
    return c != null ? c : o("status", "unchecked");
  }

  private static String statusDesc(String status) {
    return status.equals("checked") ? "已认证" : status.equals("checking") ? "审核中"
        : status.equals("failed") ? "认证未通过" : "未认证";
  }

  private static boolean isMember(JsonObject g, JsonObject user) {
    for (JsonElement member : g.getAsJsonArray("members")) {
      if (member.getAsJsonArray().get(0).getAsString().equals(s(user, "id"))) {
        return true;
      }
    }
    return false;
  }

  private static JsonArray devicesOf(JsonObject user) {
    JsonArray mine = devices.get(s(user, "id"));
    if (mine == null) {
      mine = new JsonArray();
      devices.put(s(user, "id"), mine);
    }
    return mine;
  }

  private static JsonObject userByMobile(String mobile) {
    for (JsonObject u : list("users")) {
      if (mobile.equals(s(u, "mobile"))) {
        return u;
      }
    }
    return null;
  }

  private static Upload upload(Req r, String part, String msg) {
    Upload upload = r.files.get(part);
    if (upload == null || upload.bytes.length == 0) {
      throw new Fail(400, msg);
    }
    return upload;
  }

  /** Keeps an uploaded file; its name is what the data lists and /files/ serves. */
  private static String store(Upload upload) {
    String ext = upload.name.contains(".") ? upload.name.substring(upload.name.lastIndexOf('.')).toLowerCase() : ".jpg";
    String name = "u" + newId() + ext;
    uploads.put(name, upload);
    return name;
  }

  private static JsonObject need(String listKey, String id) {
    JsonObject found = find(listKey, id);
    if (found == null) {
      throw new Fail(404, "没有找到请求的内容");
    }
    return found;
  }

  private static JsonObject find(String listKey, String id) {
    for (JsonObject item : list(listKey)) {
      if (id != null && id.equals(s(item, "id"))) {
        return item;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // Small JSON helpers

  private static List<JsonObject> list(String key) {
    return objects(db.getAsJsonArray(key));
  }

  private static List<JsonObject> objects(JsonArray array) {
    List<JsonObject> out = new ArrayList<>();
    for (JsonElement e : array) {
      out.add(e.getAsJsonObject());
    }
    return out;
  }

  private interface Mapper {
    JsonObject map(JsonObject item);
  }

  private static List<JsonObject> mapAll(List<JsonObject> items, Mapper mapper) {
    List<JsonObject> out = new ArrayList<>();
    for (JsonObject item : items) {
      out.add(mapper.map(item));
    }
    return out;
  }

  private interface Test {
    boolean test(JsonObject item);
  }

  private static void removeWhere(JsonArray array, Test test) {
    for (int i = array.size() - 1; i >= 0; i--) {
      if (test.test(array.get(i).getAsJsonObject())) {
        array.remove(i);
      }
    }
  }

  private static JsonArray array(List<JsonObject> items) {
    JsonArray out = new JsonArray();
    for (JsonObject item : items) {
      out.add(item);
    }
    return out;
  }

  /** One page of items, by the page (from 1) and per_page the app sends. */
  private static JsonArray page(List<JsonObject> items, Req r, int perPage) {
    int per = Math.max(1, r.num("per_page", perPage));
    int from = (Math.max(1, r.num("page", 1)) - 1) * per;
    return array(items.subList(Math.min(from, items.size()), Math.min(from + per, items.size())));
  }

  private static JsonObject o(Object... keysAndValues) {
    JsonObject out = new JsonObject();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object value = keysAndValues[i + 1];
      out.add((String) keysAndValues[i], value == null ? JsonNull.INSTANCE
          : value instanceof JsonElement ? (JsonElement) value
          : value instanceof Number ? new JsonPrimitive((Number) value)
          : value instanceof Boolean ? new JsonPrimitive((Boolean) value)
          : new JsonPrimitive(value.toString()));
    }
    return out;
  }

  private static String s(JsonObject o, String key) {
    JsonElement e = o == null ? null : o.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  private static String str(JsonObject o, String key) {
    String value = s(o, key);
    return value == null ? "" : value;
  }

  private static JsonObject obj(JsonObject o, String key) {
    JsonElement e = o == null ? null : o.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsJsonObject();
  }

  private static void putDefault(JsonObject o, String key, JsonElement value) {
    if (!o.has(key)) {
      o.add(key, value);
    }
  }

  private static boolean isEmpty(String text) {
    return text == null || text.isEmpty();
  }

  private static boolean contains(String text, String keyword) {
    return isEmpty(keyword) || (text != null && text.contains(keyword));
  }

  private static Map<String, String> names(String... pairs) {
    Map<String, String> out = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      out.put(pairs[i], pairs[i + 1]);
    }
    return out;
  }

  private static String url(String file) {
    return file == null ? null : file.contains("://") ? file : BASE + "/files/" + file;
  }

  private static String newId() {
    return String.valueOf(++nextId);
  }

  private static SimpleDateFormat format(String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
    return format;
  }

  private static String now() {
    return format("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
  }
}
