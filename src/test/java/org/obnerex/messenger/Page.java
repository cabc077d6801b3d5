package org.obnerex.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.obnerex.stubs.SiteStub;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

// The page's side of the bridge in tests: launches MainActivity as the launcher does, posts plugin
// calls as the page's JavaScript does, and reads the answers that the bridge sends back.
final class Page {
  private Page() {}

  // Records every script that the bridge runs in the WebView, answers and events alike.
  @Implements(WebView.class)
  public static class Recorder extends ShadowWebView {
    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      synchronized (SCRIPTS) {
        SCRIPTS.add(script);
      }
      super.evaluateJavascript(script, callback);
    }
  }

  // The service-worker controller that a device's WebView provides and Robolectric lacks.
  @Implements(ServiceWorkerController.class)
  public static class Workers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }

  // The stand-in site of stubs/ on server.url's port, one for the whole run, with its data folder.
  private static SiteStub site;
  static File data;

  static synchronized SiteStub site() throws Exception {
    // The bridge's cookie handler is global to the JVM; one left by an earlier test's bridge reads
    // that test's cookies.
    CookieHandler.setDefault(null);
    if (site == null) {
      data = Files.createTempDirectory("site").toFile();
      site = SiteStub.start(8443, data, new File("target/site/keystore.p12"), "changeit");
    }
    return site;
  }

  // Signs in on the site and copies its cookies into the WebView's CookieManager, where the page
  // would have them.
  static SiteStub signIn() throws Exception {
    SiteStub running = site();
    HttpURLConnection home = (HttpURLConnection) new URL(ORIGIN + "/").openConnection();
    CookieManager cookies = CookieManager.getInstance();
    cookies.removeAllCookies(null);
    for (Map.Entry<String, List<String>> header : home.getHeaderFields().entrySet()) {
      if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
      for (String cookie : header.getValue()) cookies.setCookie(ORIGIN, cookie.split(";")[0]);
    }
    home.disconnect();
    return running;
  }

  static final String ORIGIN = "https://localhost:8443";

  // Waits until the condition holds, running the main looper meanwhile.
  static void await(String what, BooleanSupplier condition) {
    long until = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > until) throw new AssertionError("timed out: " + what);
      idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  // Robolectric's player, with the playback parameters that a device's player always has.
  @Implements(MediaPlayer.class)
  public static class Player extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams();

    @Implementation
    protected PlaybackParams getPlaybackParams() {
      return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
      this.params = params;
    }
  }

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
  }

  static MainActivity launch(Intent intent) {
    return start(intent).get();
  }

  static ActivityController<MainActivity> start(Intent intent) {
    // A WebView package is present, as on a device.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    synchronized (Recorder.SCRIPTS) {
      Recorder.SCRIPTS.clear();
    }
    ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle();
    return activity;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Posts a plugin call and returns its answer: {success, data} or {success, error}.
  static JSONObject call(MainActivity activity, String plugin, String method, JSObject options) {
    String id = post(activity, plugin, method, options);
    return answer(id, 1);
  }

  static String post(MainActivity activity, String plugin, String method, JSObject options) {
    String id = UUID.randomUUID().toString();
    JSObject message = new JSObject().put("callbackId", id).put("pluginId", plugin)
        .put("methodName", method).put("options", options);
    // The page's JavaScript reaches the bridge through the interface named androidBridge.
    Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    ((MessageHandler) bridge).postMessage(message.toString());
    return id;
  }

  // Waits for the count-th answer sent back for the callback id; events are answers too.
  static JSONObject answer(String callbackId, int count) {
    await("answer for " + callbackId, () -> answers(callbackId).size() >= count);
    return answers(callbackId).get(count - 1);
  }

  static List<JSONObject> answers(String callbackId) {
    List<JSONObject> found = new ArrayList<>();
    synchronized (Recorder.SCRIPTS) {
      for (String script : Recorder.SCRIPTS) {
        if (!script.startsWith("window.Capacitor.fromNative(")) continue;
        try {
          JSONObject data = new JSONObject(script.substring(28, script.length() - 1));
          if (callbackId.equals(data.optString("callbackId"))) found.add(data);
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      }
    }
    return found;
  }
}
