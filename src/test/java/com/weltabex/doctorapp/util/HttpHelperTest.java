/*
 * Robolectric tests of HttpHelper against a JDK HttpServer on a free local port. Its single
 * handler answers every request with four lines: the method and URI, the Authorization header, the
 * Content-Type header, then the body. Each test calls one HttpHelper method with a Recorder as its
 * callback and splits the echo to check how the parameter map was sent. GET sends it as a query,
 * POST, PUT and DELETE as a url-encoded form, and uploads as multipart parts, with Authorization
 * always taken out of the map into a header.
 */
package com.weltabex.doctorapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

/** HttpHelper against a local HTTP server that echoes what it received. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
  private static HttpServer server;
  private static String base;

  @BeforeClass
  public static void startServer() throws IOException {
    // Port 0 lets the system pick a free port, and base is built from the real port once the
    // server has started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = exchange.getRequestBody()) {
        byte[] buf = new byte[8192];
        // Reads the whole request body and stops once read returns no more bytes.
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
      }
      // getFirst gives null for a missing header, and string concatenation writes it as the text
      // null.
      String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
          + exchange.getRequestHeaders().getFirst("Authorization") + "\n"
          + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8");
      byte[] out = echo.getBytes(StandardCharsets.UTF_8);
      // The length is the UTF-8 byte count rather than the string length, since the echo may hold
      // Chinese text.
      exchange.sendResponseHeaders(200, out.length);
      exchange.getResponseBody().write(out);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  /** Collects the callbacks, checking that each one runs on the main looper. */
  static class Recorder implements HttpHelper.ResponseCallback, HttpHelper.UploadCallback {
    String body;
    IOException failure;
    final List<Integer> progress = new ArrayList<>();
    /**
     * body and failure are written by the callbacks and polled by await. offMain turns true once
     * any callback runs off the main looper.
     */
    boolean offMain;

    private void check() {
      // The |= keeps an earlier off-main result from being reset by a later callback.
      offMain |= Looper.myLooper() != Looper.getMainLooper();
    }

    @Override public void onProgress(int progress, int sum) {
      check();
      this.progress.add(progress);
    }

    @Override public void onFailure(IOException e) {
      check();
      failure = e;
    }

    @Override public void onSuccess(String respBody, Response resp) {
      check();
      body = respBody;
    }

    String await() throws InterruptedException {
      // Polls up to 500 times with 10 ms sleeps, about 5 seconds, idling the main looper each
      // round so callbacks posted there can run.
      for (int i = 0; i < 500 && body == null && failure == null; i++) {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
      }
      assertFalse("callback off the main looper", offMain);
      // A failure ends the test with the exception in view. On a timeout both fields stay null and
      // await returns null.
      assertEquals(null, failure);
      return body;
    }
  }

  private static Map<String, String> params() {
    Map<String, String> map = new HashMap<>();
    // Authorization travels in the map; each test expects it in a header and never among the sent
    // parameters.
    map.put("Authorization", "Bearer t1");
    map.put("name", "张 三");
    return map;
  }

  @Test
  public void getSendsTheMapAsQueryAndAuthorizationAsHeader() throws Exception {
    Recorder r = new Recorder();
    // The URL already ends in ?. The echo shows exactly one ? before the query, with the space
    // encoded as %20 and the characters as UTF-8 percent escapes.
    HttpHelper.getInstance(RuntimeEnvironment.getApplication()).get(base + "/api/v4/x?", params(), r, null);
    String[] echo = r.await().split("\n", -1);
    assertEquals("GET /api/v4/x?name=%E5%BC%A0%20%E4%B8%89", echo[0]);
    assertEquals("Bearer t1", echo[1]);
  }

  @Test
  public void postPutDeleteSendAFormWithoutAuthorization() throws Exception {
    HttpHelper helper = HttpHelper.getInstance(RuntimeEnvironment.getApplication());
    Recorder post = new Recorder(), put = new Recorder(), delete = new Recorder();
    helper.post(base + "/p", params(), post, null);
    helper.put(base + "/p", params(), put, null);
    helper.delete(base + "/p", params(), delete, null);
    // Each pair links a recorder with the method it expects. All three must send the same form
    // body with a form Content-Type.
    for (Object[] c : new Object[][] {{post, "POST"}, {put, "PUT"}, {delete, "DELETE"}}) {
      String[] echo = ((Recorder) c[0]).await().split("\n", -1);
      assertEquals(c[1] + " /p", echo[0]);
      assertEquals("Bearer t1", echo[1]);
      assertTrue(echo[2].startsWith("application/x-www-form-urlencoded"));
      assertEquals("name=%E5%BC%A0%20%E4%B8%89", echo[3]);
    }
  }

  @Test
  public void uploadSendsMultipartPartsAndReportsProgress() throws Exception {
    File file = File.createTempFile("upload", ".jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Writes a file of 5000 zero bytes.
      out.write(new byte[5000]);
    }
    Recorder r = new Recorder();
    HttpHelper.getInstance(RuntimeEnvironment.getApplication())
        .uploadFilesWithProgress(base + "/u", params(), java.util.Collections.singletonMap("file", file), r, null);
    String echo = r.await();
    assertTrue(echo.startsWith("POST /u\nBearer t1\nmultipart/form-data"));
    assertTrue(echo.contains("name=\"name\""));
    assertTrue(echo.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
    assertFalse(echo.contains("name=\"Authorization\""));
    // Progress comes as percentages, three calls here: 40, 81 and 100.
    assertEquals(java.util.Arrays.asList(40, 81, 100), r.progress);
  }
}
