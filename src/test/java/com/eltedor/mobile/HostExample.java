package com.eltedor.mobile;

import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.function.Consumer;

/**
 * The example: loads the package as the React Native host does and calls each module as the JS
 * app would, printing what comes back. Run: mvn -B test -Dtest=HostExample -Durl=VIDEO_URL
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  @Test
  public void run() throws Exception {
    Host host = new Host((name, data) -> System.out.println(name + " " + data));
    SessionStorageModule session = host.module("SessionStorage");
    OfflineDownloadsModule downloads = host.module("OfflineDownloads");
    PlayerOrientationModule orientation = host.module("PlayerOrientation");

    System.out.println("SessionStorage constants -> " + session.getConstants());
    print("SessionStorage.getAppConfig", session::getAppConfig);
    print("SessionStorage.getVersionInfo", session::getVersionInfo);
    print("SessionStorage.setCookie", promise -> session.setCookie("eltedor_session=example", promise));
    String cookie = (String) print("SessionStorage.getCookie", session::getCookie);

    String url = System.getProperty("url");
    Object saved = print("OfflineDownloads.downloadFile",
        promise -> downloads.downloadFile(url, "Example video.mp4", cookie, "example", promise));
    if (saved instanceof Map) {
      String path = (String) ((Map<?, ?>) saved).get("path");
      print("OfflineDownloads.deleteFile", promise -> downloads.deleteFile(path, promise));
    }

    orientation.lockLandscape();
    orientation.hideSystemBars();
    System.out.println("PlayerOrientation: requested orientation " + host.activity.getRequestedOrientation()
        + ", system UI flags 0x" + Integer.toHexString(host.activity.getWindow().getDecorView().getSystemUiVisibility()));
  }

  private static Object print(String call, Consumer<Promise> method) throws InterruptedException {
    Object outcome;
    try {
      outcome = Host.call(method);
    } catch (IllegalStateException rejected) {
      outcome = "rejected " + rejected.getMessage();
    }
    System.out.println(call + " -> " + outcome);
    return outcome;
  }
}
