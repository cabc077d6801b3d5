/*
 * Robolectric tests that feed push payloads, built as string maps, through Pushes.deliver into
 * PushService and then inspect the notifications it leaves. push() handles one delivery
 * completely: it takes the intent that the delivery started, runs PushService for it, waits for
 * the service to stop itself, and destroys it before returning. data() and tagged() are static so
 * that RulesTest reuses them. Before each test the static MainActivity.visible is set to false.
 */
package org.obnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.Pushes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private Application app;
  private NotificationManager notices;

  @Before
  public void hidden() {
    app = RuntimeEnvironment.getApplication();
    notices = app.getSystemService(NotificationManager.class);
    MainActivity.visible = false;
  }

  /**
   * Reads the arguments as alternating key and value. An odd count fails at pairs[i + 1], and a
   * repeated key keeps its last value, so data("a", "1", "a", "2") gives {a=2}.
   */
  static Map<String, String> data(String... pairs) {
    Map<String, String> data = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
    return data;
  }

  // Delivers the push and waits until the messaging service has handled it.
  static void push(Map<String, String> data) {
    Application app = RuntimeEnvironment.getApplication();
    Pushes.deliver(app, data);
    // Takes the next queued service start, which should be the one that Pushes.deliver just made,
    // and checks that it targets PushService.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(PushService.class.getName(), started.getComponent().getClassName());
    // Runs onCreate and then onStartCommand, with flags 0 and start id 1, for the delivered
    // intent.
    ServiceController<PushService> service = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
    // The service stopping itself marks the end of handling, so the assertions that follow see
    // every notification it posted.
    Page.await("push handled", () -> shadowOf(service.get()).isStoppedBySelf());
    // Destroying the service lets the next push build a fresh instance.
    service.destroy();
  }

  /**
   * Finds an active notification by both id and tag and returns null when none matches. Calling
   * equals on the given tag also copes with posted notices that have no tag.
   */
  static Notification tagged(String tag, int id) {
    for (StatusBarNotification posted : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
      if (posted.getId() == id && tag.equals(posted.getTag())) return posted.getNotification();
    }
    return null;
  }

  @Test
  public void aMessagePushPutsUpOneLinePerNotice() {
    String conversation = UUID.randomUUID().toString();
    Map<String, String> message = data("type", "message", "conversationId", conversation,
        "noticeId", UUID.randomUUID().toString(), "sender", "Ada", "title", "Ada", "text", "Hello",
        "sequence", "4", "recipientId", UUID.randomUUID().toString());
    // The same payload, with the same noticeId, is delivered twice, yet the notice must still hold
    // a single line.
    push(message);
    push(message);
    Notification notice = tagged(conversation, MessageNotices.ID);
    assertNotNull(notice);
    NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notice);
    assertEquals(1, style.getMessages().size());
    assertEquals("Hello", style.getMessages().get(0).getText().toString());
    // The conversation id is expected to be the notice's shortcut id as well as its tag.
    assertEquals(conversation, notice.getShortcutId());
  }

  @Test
  public void aCallPushRingsAndItsEndLeavesAMissedCall() {
    String call = UUID.randomUUID().toString();
    // The deadline is 60 seconds ahead, so the ring is still current when it is handled.
    push(data("type", "call", "callId", call, "name", "Ada",
        "until", String.valueOf(System.currentTimeMillis() + 60_000)));
    Notification ringing = shadowOf(notices).getNotification(IncomingCall.idOf(call));
    assertNotNull(ringing);
    assertEquals(Notification.CATEGORY_CALL, ringing.category);
    // The ringing notice is expected to carry two actions and a full-screen intent under the call
    // category.
    assertEquals(2, ringing.actions.length);
    assertNotNull(ringing.fullScreenIntent);

    // Ending the call with missed set to "1" must remove the ringing notice and post a "Missed
    // call" notice under its own id.
    push(data("type", "call-end", "callId", call, "missed", "1", "name", "Ada"));
    assertNull(shadowOf(notices).getNotification(IncomingCall.idOf(call)));
    assertEquals("Missed call", shadowOf(notices).getNotification(IncomingCall.missedOf(call))
        .extras.getString(Notification.EXTRA_TEXT));
  }
}
