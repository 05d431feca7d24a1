package com.eltedor.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadsModuleTest {
  private static final byte[] VIDEO = "0123456789".getBytes(UTF_8);

  private final List<WritableMap> events = new CopyOnWriteArrayList<>();
  private final Host host = new Host((name, data) -> events.add((WritableMap) data));
  private final OfflineDownloadsModule downloads = host.module("OfflineDownloads");
  private final File folder = new File(host.context.getFilesDir(), "offline-videos");
  private HttpServer server;
  private volatile Headers request;
  private volatile int status = 200;
  private volatile String contentType = "video/mp4";
  private volatile boolean honoursRange = true;

  /** Serves VIDEO, from the Range's offset with a 206 where it honours Range. */
  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      request = exchange.getRequestHeaders();
      String range = request.getFirst("Range");
      int from = honoursRange && range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
      exchange.getResponseHeaders().set("Content-Type", contentType);
      exchange.sendResponseHeaders(from > 0 ? 206 : status, VIDEO.length - from);
      exchange.getResponseBody().write(VIDEO, from, VIDEO.length - from);
      exchange.close();
    });
    server.start();
    folder.mkdirs();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private Promise download(String fileName, String cookie) {
    Promise promise = new Promise();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/video";
    downloads.downloadFile(url, fileName, cookie, "ep1", promise);
    return promise;
  }

  private static void assertRejected(String code, Promise promise) {
    String message = assertThrows(IllegalStateException.class, promise::await).getMessage();
    assertTrue(message, message.startsWith(code + ":"));
  }

  @Test
  public void downloadFileSavesTheVideoUnderItsSafeNameAndReportsProgress() throws Exception {
    Map<?, ?> result = (Map<?, ?>) download("Ep 01 (HD).mp4", null).await();

    File file = new File(folder, "ep-01-hd-.mp4");
    assertEquals(file.getAbsolutePath(), result.get("path"));
    assertEquals(10.0, result.get("bytes"));
    assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
    WritableMap last = events.get(events.size() - 1);
    assertEquals("ep1", last.get("id"));
    assertEquals(100.0, last.get("percent"));
  }

  @Test
  public void aNameThatStripsToNothingSavesUnderARandomName() throws Exception {
    String path = (String) ((Map<?, ?>) download("(*)", null).await()).get("path");

    assertEquals(folder, new File(path).getParentFile());
    assertTrue(new File(path).getName().matches("[0-9a-f-]{36}"));
  }

  @Test
  public void aPartialFileResumesWithRangeAndA200RewritesIt() throws Exception {
    File file = new File(folder, "clip.mp4");
    Files.write(file.toPath(), Arrays.copyOf(VIDEO, 4));
    download("clip.mp4", null).await();

    assertEquals("bytes=4-", request.getFirst("Range"));
    assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
    WritableMap last = events.get(events.size() - 1);
    assertEquals(10.0, last.get("bytes"));
    assertEquals(10.0, last.get("totalBytes"));

    honoursRange = false;
    Files.write(file.toPath(), "old!".getBytes(UTF_8));
    download("clip.mp4", null).await();
    assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void failuresRejectWithTheirCodes() throws Exception {
    File partial = new File(folder, "clip.mp4");
    Files.write(partial.toPath(), Arrays.copyOf(VIDEO, 4));
    honoursRange = false;
    status = 404;
    assertRejected("HTTP_ERROR", download("clip.mp4", null));
    assertEquals(4, partial.length());

    status = 200;
    contentType = "text/html";
    assertRejected("CONTENT_ERROR", download("page.mp4", null));
    assertFalse(new File(folder, "page.mp4").exists());

    Promise promise = new Promise();
    downloads.downloadFile("not a url", "x.mp4", null, "ep1", promise);
    assertRejected("DOWNLOAD_ERROR", promise);
  }

  @Test
  public void theJsCookieWinsElseTheWebViewCookieIsSentWithItsSession() throws Exception {
    CookieManager.getInstance().setCookie("https://api.streaming.example", "eltedor_session=web");

    download("a.mp4", "lang=es; eltedor_session=js").await();
    assertEquals("lang=es; eltedor_session=js", request.getFirst("Cookie"));
    assertEquals("js", request.getFirst("X-VIP-Session"));

    download("b.mp4", "").await();
    assertEquals("eltedor_session=web", request.getFirst("Cookie"));
    assertEquals("web", request.getFirst("X-VIP-Session"));
  }

  @Test
  public void deleteFileRemovesTheFile() throws Exception {
    String path = (String) ((Map<?, ?>) download("gone.mp4", null).await()).get("path");

    assertEquals(true, Host.call(promise -> downloads.deleteFile(path, promise)));
    assertFalse(new File(path).exists());
  }
}
