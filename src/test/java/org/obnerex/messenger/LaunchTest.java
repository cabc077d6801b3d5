package org.obnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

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
    assertEquals("https://localhost:8443", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl().replaceAll("/$", ""));
    assertTrue(shadowOf(activity.getBridge().getWebView()).getWebChromeClient() instanceof ShellChromeClient);
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    for (String channel : new String[] {"calls-incoming", "calls-missed", "messages"}) {
      assertNotNull(channel, manager.getNotificationChannel(channel));
    }
  }
}
