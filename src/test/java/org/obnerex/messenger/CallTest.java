package org.obnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;

import com.getcapacitor.JSObject;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

  @Test
  public void aCallFromThePageHoldsTheServiceAndTheAudioRouteUntilItStops() throws Exception {
    MainActivity activity = Page.launch(Page.launcher());
    Application app = RuntimeEnvironment.getApplication();
    AudioManager audio = app.getSystemService(AudioManager.class);
    String id = UUID.randomUUID().toString();
    JSONObject started = Page.call(activity, "AndroidCall", "start", new JSObject().put("id", id).put("name", "Ada"));
    assertTrue(started.toString(), started.getBoolean("success"));
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(ConversationService.class.getName(), intent.getComponent().getClassName());
    ServiceController<ConversationService> service = Robolectric.buildService(ConversationService.class, intent).create().startCommand(0, 1);
    assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(541));
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertTrue(AndroidCall.inCall());

    Page.call(activity, "AndroidCall", "stop", new JSObject().put("id", id));
    assertEquals(ConversationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertFalse(AndroidCall.inCall());
  }

  @Test
  public void aPageOnAnotherOriginCannotStartACall() throws Exception {
    MainActivity activity = Page.launch(Page.launcher());
    activity.getBridge().getWebView().loadUrl("https://elsewhere.example/");
    JSONObject answer = Page.call(activity, "AndroidCall", "start", new JSObject().put("id", UUID.randomUUID().toString()));
    assertFalse(answer.getBoolean("success"));
    assertEquals("origin", answer.getJSONObject("error").getString("message"));
  }
}
