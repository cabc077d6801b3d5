/*
 * Drives the AndroidCall plugin through the page bridge and checks the call's foreground service.
 * Starting a call launches ConversationService, posts notice 541 and sets the in-call audio mode,
 * and stopping it undoes all of these. A live call sends pulses, shows the peer's avatar and
 * reports a hangup to the page, and it ends itself once acknowledgements stop. A page from another
 * origin is refused.
 */
package org.obnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.app.Notification;
import android.app.Person;
import android.media.AudioManager;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.UUID;

import javax.imageio.ImageIO;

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
    // Robolectric only records started services, so the test builds and starts ConversationService
    // itself from the recorded intent.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(ConversationService.class.getName(), intent.getComponent().getClassName());
    ServiceController<ConversationService> service = Robolectric.buildService(ConversationService.class, intent).create().startCommand(0, 1);
    assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(541));
    // These checks hold while the service runs: the audio mode is MODE_IN_COMMUNICATION and
    // AndroidCall.inCall is true.
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertTrue(AndroidCall.inCall());

    Page.call(activity, "AndroidCall", "stop", new JSObject().put("id", id));
    // stop only asks the service to stop; destroy is run by hand, and the audio mode and inCall
    // are reset only after it.
    assertEquals(ConversationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertFalse(AndroidCall.inCall());
  }

  @Test
  public void aLiveCallPulsesShowsTheAvatarAndEndsWithoutAcknowledgement() throws Exception {
    Page.signIn();
    // A 240x200 PNG saved as ada.png under Page.data, the same file name as the avatar path given
    // to start below.
    BufferedImage face = new BufferedImage(240, 200, BufferedImage.TYPE_INT_RGB);
    ImageIO.write(face, "png", new File(Page.data, "ada.png"));
    MainActivity activity = Page.launch(Page.launcher());
    Application app = RuntimeEnvironment.getApplication();
    String pulses = Page.post(activity, "AndroidCall", "addListener", new JSObject().put("eventName", "pulse"));
    String actions = Page.post(activity, "AndroidCall", "addListener", new JSObject().put("eventName", "action"));
    String id = UUID.randomUUID().toString();
    Page.call(activity, "AndroidCall", "start", new JSObject().put("id", id).put("avatar", "/api/messenger/avatars/ada.png"));
    ServiceController<ConversationService> service = Robolectric.buildService(ConversationService.class,
        shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    NotificationManager notices = app.getSystemService(NotificationManager.class);
    // The avatar arrives after the first notice, so the test waits until notice 541 is posted
    // again with a Person that has an icon.
    Page.await("avatar reposted", () -> {
      Person peer = shadowOf(notices).getNotification(541).extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class);
      return peer != null && peer.getIcon() != null;
    });
    // Ten seconds of main-looper time let a pulse reach the page's listener, and its data carries
    // the call id.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(id, Page.answer(pulses, 1).getJSONObject("data").getString("id"));
    // Hang up on the notice goes to the page.
    service.withIntent(new Intent(app, ConversationService.class).setAction(ConversationService.ACTION_HANGUP)).startCommand(0, 2);
    JSONObject hangup = Page.answer(actions, 1).getJSONObject("data");
    assertEquals("hangup", hangup.getString("action"));
    assertEquals(id, hangup.getString("callId"));
    // Acknowledged, the call lives on; 90 s without, it stops.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
    Page.call(activity, "AndroidCall", "ack", new JSObject().put("id", id));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
    assertFalse(shadowOf(service.get()).isStoppedBySelf());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void aPageOnAnotherOriginCannotStartACall() throws Exception {
    MainActivity activity = Page.launch(Page.launcher());
    // A different origin is loaded into the WebView, and start is then answered with failure and
    // the error message origin.
    activity.getBridge().getWebView().loadUrl("https://elsewhere.example/");
    JSONObject answer = Page.call(activity, "AndroidCall", "start", new JSObject().put("id", UUID.randomUUID().toString()));
    assertFalse(answer.getBoolean("success"));
    assertEquals("origin", answer.getJSONObject("error").getString("message"));
  }
}
