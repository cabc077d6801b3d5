package org.obnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.getcapacitor.JSObject;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obnerex.stubs.SiteStub;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoticeActionsTest {
  private Application app;
  private NotificationManager notices;
  /**
   * JUnit builds a new instance for each test method, so every test gets fresh conversation and
   * actor ids and cannot find notices left by another test.
   */
  private final String conversation = UUID.randomUUID().toString();
  private final String actor = UUID.randomUUID().toString();

  @Before
  public void hidden() {
    app = RuntimeEnvironment.getApplication();
    notices = app.getSystemService(NotificationManager.class);
    // The flag is static and shared by all tests; the last test sets it true, so it is reset here
    // before each test.
    MainActivity.visible = false;
  }

  /**
   * Builds push data from fixed defaults, overlays the extra key/value pairs (putAll replaces a
   * default with the same key), shows it, and returns the notice tagged with the conversation id.
   * For example, message("noticeId", x) adds a noticeId to the defaults.
   */
  private Notification message(String... more) {
    Map<String, String> data = PushTest.data("conversationId", conversation, "sender", "Ada",
        "text", "Are you coming?", "sequence", "4", "recipientId", actor);
    data.putAll(PushTest.data(more));
    MessageNotices.show(app, data);
    return PushTest.tagged(conversation, MessageNotices.ID);
  }

  /**
   * Takes action 0, the reply action, puts the typed text under KEY_TEXT into a fresh intent
   * through RemoteInput, then sends the action's PendingIntent with that intent as fill-in, the
   * way the system delivers text typed into a notice.
   */
  private void reply(Notification notice, String text) throws Exception {
    NotificationCompat.Action reply = NotificationCompat.getAction(notice, 0);
    Intent typed = new Intent();
    Bundle results = new Bundle();
    results.putCharSequence(MessageActionReceiver.KEY_TEXT, text);
    RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
    reply.getActionIntent().send(app, 0, typed);
  }

  @Test
  public void declineFromTheRingingNoticeEndsTheCallOnTheSite() throws Exception {
    SiteStub site = Page.signIn();
    String call = UUID.randomUUID().toString();
    IncomingCall.show(app, PushTest.data("callId", call, "name", "Ada",
        "until", String.valueOf(System.currentTimeMillis() + 60_000)));
    Notification ringing = shadowOf(notices).getNotification(IncomingCall.idOf(call));
    // CallStyle puts Decline first.
    ringing.actions[0].actionIntent.send();
    // Polling is needed because the decline reaches the site asynchronously; the local declined
    // record and the removed notice are checked only after it lands.
    Page.await("call ended on the site", () -> site.ended(call));
    assertTrue(CallActionReceiver.declined(call));
    assertNull(shadowOf(notices).getNotification(IncomingCall.idOf(call)));
    // A declined call leaves no missed-call notice.
    IncomingCall.end(app, PushTest.data("callId", call, "missed", "1"));
    assertNull(shadowOf(notices).getNotification(IncomingCall.missedOf(call)));
  }

  @Test
  public void replyFromAMessageNoticeSendsItAndMarksTheConversationRead() throws Exception {
    SiteStub site = Page.signIn();
    reply(message("noticeId", UUID.randomUUID().toString()), "On my way");
    // The reply counts as reading up to the message's sequence 4, which message() sets.
    Page.await("reply stored", () -> site.read(conversation) == 4);
    assertEquals("On my way", site.messages(conversation).get(0).body());
    Page.await("notice removed", () -> PushTest.tagged(conversation, MessageNotices.ID) == null);
  }

  @Test
  public void aReplyThatIsNotSentKeepsTheNoticeAndSaysSo() throws Exception {
    Page.site();
    // Page.site() starts the site without signing in, and clearing the cookies leaves the reply
    // with no session, so it fails; the notice must stay and a "Not sent" toast appear.
    CookieManager.getInstance().removeAllCookies(null);
    reply(message(), "On my way");
    Page.await("toast", () -> "Not sent".equals(ShadowToast.getTextOfLatestToast()));
    assertNotNull(PushTest.tagged(conversation, MessageNotices.ID));
  }

  @Test
  public void markReadFromAMessageNoticeRemovesItsLines() throws Exception {
    SiteStub site = Page.signIn();
    Notification notice = message();
    // Action index 1 is mark-read; index 0 is the reply.
    NotificationCompat.getAction(notice, 1).getActionIntent().send();
    Page.await("read on the site", () -> site.read(conversation) == 4);
    Page.await("notice removed", () -> PushTest.tagged(conversation, MessageNotices.ID) == null);
  }

  @Test
  public void readsFromThePageRemoveTheLinesReadAndTellWhatIsViewed() throws Exception {
    MainActivity activity = Page.launch(Page.launcher());
    // Cleared after launch so the first viewing check runs with the flag off and reports false.
    MainActivity.visible = false;
    message();
    JSONObject viewing = Page.call(activity, "ShellNotices", "viewing", new JSObject().put("conversationId", conversation));
    assertFalse(viewing.getJSONObject("data").getBoolean("visible"));
    // Sequence 3 is below the notice's sequence 4, so the notice stays, while the read is still
    // stored in the noticeReads preferences, which the next line waits for.
    Page.call(activity, "ShellNotices", "read", new JSObject().put("actor", actor).put("room", conversation).put("sequence", "3"));
    Page.await("read below the line applied", () -> app.getSharedPreferences("noticeReads", 0).getAll().size() > 0);
    assertNotNull(PushTest.tagged(conversation, MessageNotices.ID));
    // Syncing read position 4 reaches the notice's sequence, so its lines are removed.
    Page.call(activity, "ShellNotices", "syncReads", new JSObject().put("actor", actor).put("reads", new JSObject().put(conversation, 4)));
    Page.await("notice removed", () -> PushTest.tagged(conversation, MessageNotices.ID) == null);

    // Only with the flag set, window focus gained and the conversation focused does viewing report
    // true.
    MainActivity.visible = true;
    activity.onWindowFocusChanged(true);
    Page.call(activity, "ShellNotices", "focus", new JSObject().put("conversationId", conversation));
    viewing = Page.call(activity, "ShellNotices", "viewing", new JSObject().put("conversationId", conversation));
    assertTrue(viewing.getJSONObject("data").getBoolean("visible"));
  }
}
