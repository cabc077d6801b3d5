/*
 * Launches MainActivity and checks what the bridge sets up. Each plugin in PLUGINS answers a call,
 * the WebView loads the local site with the shell's chrome client, the page-loaded hook runs the
 * SystemBars viewport script, and the three notification channels exist.
 */
package org.obnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  /**
   * Twelve names, called in order; a missing registration fails with the plugin's name as the
   * assertion message.
   */
  static final String[] PLUGINS = {"AndroidCall", "TextMenu", "ScreenGuard", "MediaRotation",
    "ShellNotices", "ShellPlayback", "ShellCamera", "ShareInbox", "RecentPhotos", "SaveFile",
    "UploadHold", "StoreUpdate"};

  @Test
  public void launcherStartsTheBridgeWithTheSitePluginsAndChannels() throws Exception {
    MainActivity activity = Page.launch(Page.launcher());
    for (String name : PLUGINS) {
      // Each plugin answers to its name.
      JSONObject answer = Page.call(activity, name, "removeAllListeners", new JSObject());
      assertTrue(name, answer.getBoolean("success"));
    }
    // A trailing slash is stripped, so the address compares equal with or without one.
    assertEquals("https://localhost:8443", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl().replaceAll("/$", ""));
    assertTrue(shadowOf(activity.getBridge().getWebView()).getWebChromeClient() instanceof ShellChromeClient);
    // The page has loaded: the bridge's listeners are told so, as BridgeWebViewClient.onPageFinished
    // tells them at full progress (which Robolectric's WebView never reaches). The page-loaded step
    // reaches the core SystemBars plugin, which checks the page's viewport in the WebView.
    WebView view = activity.getBridge().getWebView();
    // getWebViewListeners is not public, so reflection reaches it.
    Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
    listeners.setAccessible(true);
    for (Object listener : (List<?>) listeners.invoke(activity.getBridge())) ((WebViewListener) listener).onPageLoaded(view);
    Page.await("viewport check", () -> {
      // SCRIPTS is read under its own lock, so this check does not race the code that adds to it.
      synchronized (Page.Recorder.SCRIPTS) {
        return Page.Recorder.SCRIPTS.stream().anyMatch(script -> script.contains("capacitorSystemBarsCheckMetaViewport"));
      }
    });
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // The channel ids expected after launch; a missing one fails with its id as the message.
    for (String channel : new String[] {"calls-incoming", "calls-missed", "messages"}) {
      assertNotNull(channel, manager.getNotificationChannel(channel));
    }
  }
}
