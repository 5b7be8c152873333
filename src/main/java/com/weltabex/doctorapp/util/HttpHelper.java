/*
 * Asynchronous HTTP wrapper around one shared OkHttpClient. Callers get the instance from
 * getInstance, then call get, post, put, delete, sendRequest or uploadFilesWithProgress with a
 * URL, a parameter map and a callback. Each method builds the request from the map, sending its
 * "Authorization" entry as a header rather than a parameter, and enqueues the call. The whole
 * response body is read on OkHttp's thread, then onSuccess or onFailure is posted through a
 * Handler. Uploads wrap each file in createFileBody, whose listener posts write progress as
 * percentages.
 */
package com.weltabex.doctorapp.util;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * desc:封装okhttp3的工具类
 */
public class HttpHelper {

  /**
   * onSuccess receives every HTTP response, including 4xx and 5xx, with the body already read into
   * respBody. Callers check resp.code() themselves, for example with AppUtils.handleHttpError.
   * onFailure is called only for transport errors such as timeouts or refused connections.
   */
  public interface ResponseCallback {
    void onFailure(IOException e);

    void onSuccess(String respBody, Response resp);
  }

  public interface UploadCallback {
    /**
     * Both arguments carry the same 0 to 100 percentage for the file currently being written.
     */
    void onProgress(int progress, int sum);

    void onFailure(IOException e);

    void onSuccess(String respBody, Response resp);
  }

  public interface ProgressListener {
    /**
     * all is the file length, remain the bytes not yet written, and done is true once remain
     * reaches 0.
     */
    void onProgress(long all, long remain, boolean done);
  }

  /**
   * volatile together with the double check in getInstance makes a second thread see a fully built
   * instance. It also makes later calls skip the lock once the instance is set.
   */
  private static volatile HttpHelper instance;

  /**
   * Only the first call builds the instance. Contexts passed later are ignored.
   */
  public static HttpHelper getInstance(Context context) {
    if (instance == null) {
      synchronized (HttpHelper.class) {
        if (instance == null) {
          instance = new HttpHelper(context);
        }
      }
    }
    return instance;
  }

  /**
   * new Handler() binds to the Looper of the thread that runs the constructor, which is the first
   * caller of getInstance. That thread must have a Looper, and every callback below is delivered
   * on it.
   */
  private Handler handler = new Handler();
  /**
   * Builds a body that streams the file instead of loading it whole, reporting each chunk to
   * listener. Progress measures bytes handed to the sink, not bytes confirmed by the server.
   */
  public static RequestBody createFileBody(MediaType mediaType, File file, ProgressListener listener){

    return new RequestBody() {
      @Override
      public MediaType contentType() {
        return mediaType;
      }

      @Override
      public void writeTo(okio.BufferedSink bufferedSink) throws IOException {


        // Copies in reads of up to 2048 bytes. For a 5000-byte file the reads are 2048, 2048 and
        // 904 bytes, and remain is reported as 2952, 904 and then 0 with done true. An empty file
        // gets no listener calls at all. Exceptions are caught and printed here instead of being
        // thrown to OkHttp.
        try (okio.Source source = okio.Okio.source(file)) {
          okio.Buffer buf = new okio.Buffer();
          long all = contentLength();
          Long remaining = all;
          for (long readCount; (readCount = source.read(buf, 2048)) != -1; ) {
            bufferedSink.write(buf, readCount);
            // Java evaluates arguments left to right, so remaining == 0 tests the value just
            // reduced by the subtraction before it.
            listener.onProgress(contentLength(), remaining -= readCount, remaining == 0);
          }

        } catch (Exception e) {
          e.printStackTrace();
        }

      }

      @Override
      public long contentLength() {
        // Used both as the declared Content-Length and as the progress total, so the file must not
        // change size between the two reads.
        return file.length();
      }
    };

  }




  private OkHttpClient client;

  private HttpHelper(Context context) {
    // Connect waits at most 10 s, and each read or write at most 20 s. A timeout arrives as
    // onFailure.
    client = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build();
  }

  /**
   * Runs on OkHttp's writer thread, so the progress is posted to the handler's thread before the
   * callback touches any UI.
   */
  private void postProgress(final int progress , final int finalProgress,
      final UploadCallback callback) {
    handler.post(new Runnable() {
      @Override public void run() {
        callback.onProgress(progress, finalProgress);
      }
    });
  }

  private void postFailure(final IOException e, final ResponseCallback callback) {
    handler.post(new Runnable() {
      @Override public void run() {
        callback.onFailure(e);
      }
    });
  }

  private void postFailure(final IOException e, final UploadCallback callback) {
    handler.post(new Runnable() {
      @Override public void run() {
        callback.onFailure(e);
      }
    });
  }

  private void postResponse(final String respBody, final Response resp,
      final ResponseCallback callback) {
    handler.post(new Runnable() {
      @Override public void run() {
        callback.onSuccess(respBody, resp);
      }
    });
  }

  private void postResponse(final String respBody, final Response resp,
      final UploadCallback callback) {
    handler.post(new Runnable() {
      @Override public void run() {
        callback.onSuccess(respBody, resp);
      }
    });
  }

  /**
   * 通过POST或PUT上传一个或多个文件
   * @param url 接口地址
   * @param headerParams POST表单中设置的参数
   * @param files <要上传的字段名，文件对象>
   * @param callback 回调接口，接口会返回服务器端响应的字符串
   */
  public void sendRequest(String url, String way, Map<String, String> headerParams,
      Map<String, File> files, final ResponseCallback callback, Object object) {

    // Always multipart, even with no files. If neither a non-Authorization parameter nor a file is
    // given, OkHttp's build() of an empty multipart body throws IllegalStateException.
    MultipartBody.Builder mbody = new MultipartBody.Builder().setType(MultipartBody.FORM);

    //添加普通表单参数
    if (headerParams != null && headerParams.size() != 0) {
      for (Map.Entry<String, String> entry : headerParams.entrySet()) {
        // Authorization is kept out of the form fields and sent only as the header set below.
        if(!entry.getKey().equals("Authorization")){
          mbody.addFormDataPart(entry.getKey(), entry.getValue());

        }
      }
    }

    //添加文件
    if (files != null && files.size() != 0) {
      for (Map.Entry<String, File> entry : files.entrySet()) {
        // Each file becomes one part sent as application/octet-stream, using the map key as the
        // field name and the file's own name as the filename.
        RequestBody fbody = RequestBody.create(MediaType.parse("application/octet-stream"),
            entry.getValue());
        mbody.addFormDataPart(entry.getKey(), entry.getValue().getName(), fbody);
      }
    }

    Request.Builder requestBuilder = new Request.Builder();
    // The tag lets the caller find the call again by this object through the Request.
    if (object!=null){
      requestBuilder.tag(object);
    }
    //添加授权标签
    if (headerParams != null && headerParams.get("Authorization") != null &&!headerParams.get("Authorization").isEmpty()) {
      requestBuilder.addHeader("Authorization", headerParams.get("Authorization"));
    }

    Request req = null;
    // way must be non-null. Only the exact value "post" selects POST, and any other value sends a
    // PUT with the same multipart body.
    if (way.equals("post")){
      req = requestBuilder.url(url).post(mbody.build()).build();
    }else {
      req = requestBuilder.url(url).put(mbody.build()).build();

    }

    client.newCall(req).enqueue(new okhttp3.Callback() {
      @Override public void onFailure(okhttp3.Call call, IOException e) {
        postFailure(e, callback);
      }

      // The body is read in full on OkHttp's thread, because the posted callback runs later on the
      // handler's thread. Non-2xx responses go to onSuccess as well.
      @Override public void onResponse(okhttp3.Call call, Response response) throws IOException {
        String respBody = response.body().string();
        postResponse(respBody, response, callback);
      }
    });
  }

  public void get(String url, Map<String, String> headerParams,
      final ResponseCallback callback, Object object) {
    Request.Builder requestBuilder = new Request.Builder();
    if (object!=null){
      requestBuilder.tag(object);
    }
    //添加授权标签
    if (headerParams != null && headerParams.get("Authorization") != null &&!headerParams.get("Authorization").isEmpty()) {
      requestBuilder.addHeader("Authorization", headerParams.get("Authorization"));
    }
    // Unlike the other methods, GET has no body, so the map goes to TextUtil.buildUrl together
    // with url to build the final URL.
    Request req = requestBuilder.url(TextUtil.buildUrl(url, headerParams)).get().build();

    client.newCall(req).enqueue(new okhttp3.Callback() {
      @Override public void onFailure(okhttp3.Call call, IOException e) {
        postFailure(e, callback);
      }

      @Override public void onResponse(okhttp3.Call call, Response response) throws IOException {
        String respBody = response.body().string();
        postResponse(respBody, response, callback);
      }
    });
  }

  /**
   * 通过POST上传一个或多个文件
   * @param url 接口地址
   * @param headerParams POST表单中设置的参数
   * @param files <要上传的字段名，文件对象> ,但是添加了进度监测的requestBody。
   * @param callback 回调接口，接口会返回上传文件的进度，以及失败或者成功。
   */
  public void uploadFilesWithProgress(String url, Map<String, String> headerParams,
      Map<String, File> files, final UploadCallback callback, Object object) {




    MultipartBody.Builder mbody = new MultipartBody.Builder().setType(MultipartBody.FORM);

    //添加普通表单参数
    if (headerParams != null && headerParams.size() != 0) {
      for (Map.Entry<String, String> entry : headerParams.entrySet()) {
        if(!entry.getKey().equals("Authorization")){
          mbody.addFormDataPart(entry.getKey(), entry.getValue());
        }
      }
    }

    //添加文件
    if (files != null && files.size() != 0) {
      for (Map.Entry<String, File> entry : files.entrySet()) {

        // The file parts are given MultipartBody.FORM as their content type.
        mbody.addFormDataPart(entry.getKey(), entry.getValue().getName(), createFileBody(MultipartBody.FORM, entry.getValue(), new ProgressListener() {
          @Override
          public void onProgress(long all, long remain, boolean done) {
            // Percentage of one file. With all = 5000 and remain = 2952, 2048 * 100 / 5000 gives
            // 40. With several files each one restarts from its own 0.
            int current = (int) ((all - remain) * 100 / all);
            postProgress(current, current, callback);

          }
        }));

      }
    }

    Request.Builder requestBuilder = new Request.Builder();
    if (object!=null){
      requestBuilder.tag(object);
    }
    //添加授权标签
    if (headerParams != null && headerParams.get("Authorization") != null &&!headerParams.get("Authorization").isEmpty()) {
      requestBuilder.addHeader("Authorization", headerParams.get("Authorization"));
    }

    Request req = requestBuilder.url(url).post(mbody.build()).build();

    client.newCall(req).enqueue(new okhttp3.Callback() {
      @Override public void onFailure(okhttp3.Call call, IOException e) {
        postFailure(e, callback);
      }

      @Override public void onResponse(okhttp3.Call call, Response response) throws IOException {

        String respBody = response.body().string();
        postResponse(respBody, response, callback);
      }
    });
  }

  /**
   * 通过POST请求一个url
   * @param url 接口地址
   * @param headerParams POST表单中设置的参数
   * @param callback 回调接口，接口会返回服务器端响应的字符串
   * @param object 为标签
   */
  public void post(String url, Map<String, String> headerParams,
      final ResponseCallback callback, Object object) {
    // URL-encoded form. An empty map, or one holding only Authorization, gives an empty but valid
    // body.
    FormBody.Builder formBuilder = new FormBody.Builder();
    if (headerParams != null && headerParams.size() != 0) {
      for (Map.Entry<String, String> entry : headerParams.entrySet()) {
        if(!entry.getKey().equals("Authorization")){
          formBuilder.add(entry.getKey(), entry.getValue());

        }
      }
    }
    FormBody formBody = formBuilder.build();
    Request.Builder requestBuilder = new Request.Builder();
    if (object!=null){
      requestBuilder.tag(object);
    }
    //添加授权标签
    if (headerParams != null && headerParams.get("Authorization") != null &&!headerParams.get("Authorization").isEmpty()) {
      requestBuilder.addHeader("Authorization", headerParams.get("Authorization"));
    }

    Request request = requestBuilder.url(url).post(formBody).build();

    client.newCall(request).enqueue(new okhttp3.Callback() {
      @Override public void onFailure(okhttp3.Call call, IOException e) {
        postFailure(e, callback);
      }

      @Override public void onResponse(okhttp3.Call call, Response response) throws IOException {
        String respBody = response.body().string();
        postResponse(respBody, response, callback);
      }
    });
  }

  /**
   * 通过PUT请求一个url
   * @param url 接口地址
   * @param headerParams POST表单中设置的参数
   * @param callback 回调接口，接口会返回服务器端响应的字符串
   * @param object 为标签
   */
  public void put(String url, Map<String, String> headerParams,
      final ResponseCallback callback, Object object) {
    FormBody.Builder formBuilder = new FormBody.Builder();
    if (headerParams != null && headerParams.size() != 0) {
      for (Map.Entry<String, String> entry : headerParams.entrySet()) {
        if(!entry.getKey().equals("Authorization")){
          formBuilder.add(entry.getKey(), entry.getValue());

        }
      }
    }
    FormBody formBody = formBuilder.build();
    Request.Builder requestBuilder = new Request.Builder();
    if (object!=null){
      requestBuilder.tag(object);
    }
    //添加授权标签
    if (headerParams != null && headerParams.get("Authorization") != null &&!headerParams.get("Authorization").isEmpty()) {
      requestBuilder.addHeader("Authorization", headerParams.get("Authorization"));
    }

    Request request = requestBuilder.url(url).put(formBody).build();

    client.newCall(request).enqueue(new okhttp3.Callback() {
      @Override public void onFailure(okhttp3.Call call, IOException e) {
        postFailure(e, callback);
      }

      @Override public void onResponse(okhttp3.Call call, Response response) throws IOException {
        String respBody = response.body().string();
        postResponse(respBody, response, callback);
      }
    });
  }

  /**
   * 通过DELETE请求一个url
   * @param url 接口地址
   * @param headerParams POST表单中设置的参数
   * @param callback 回调接口，接口会返回服务器端响应的字符串
   * @param object 为标签
   */
  public void delete(String url, Map<String, String> headerParams,
      final ResponseCallback callback, Object object) {
    FormBody.Builder formBuilder = new FormBody.Builder();
    if (headerParams != null && headerParams.size() != 0) {
      for (Map.Entry<String, String> entry : headerParams.entrySet()) {
        if (!entry.getKey().equals("Authorization")){
          formBuilder.add(entry.getKey(), entry.getValue());
        }
      }
    }
    FormBody formBody = formBuilder.build();
    Request.Builder requestBuilder = new Request.Builder();
    if (object!=null){
      requestBuilder.tag(object);
    }
    //添加授权标签
    if (headerParams != null && headerParams.get("Authorization") != null &&!headerParams.get("Authorization").isEmpty()) {
      requestBuilder.addHeader("Authorization", headerParams.get("Authorization"));
    }
    // The DELETE carries the same form body as post and put.
    Request request = requestBuilder.url(url).delete(formBody).build();

    client.newCall(request).enqueue(new okhttp3.Callback() {
      @Override public void onFailure(okhttp3.Call call, IOException e) {
        postFailure(e, callback);
      }

      @Override public void onResponse(okhttp3.Call call, Response response) throws IOException {
        String respBody = response.body().string();
        postResponse(respBody, response, callback);
      }
    });
  }

}
