/*
 * Robolectric tests of the app's rule helpers: fixed inputs go in and the expected outputs are
 * asserted. The file also covers call and message notices, which are built with PushTest.data and
 * found with PushTest.tagged, site requests made against the Page site with its cookies, and the
 * ShellPlayback plugin in a launched MainActivity. Each test starts with MainActivity.visible set
 * to false.
 */
package org.obnerex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.nio.file.Files;
import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private Application app;

  @Before
  public void hidden() {
    app = RuntimeEnvironment.getApplication();
    MainActivity.visible = false;
  }

  @Test
  public void mediaRulesNamesPagesAndTypes() {
    // One accept entry that lists both wildcards counts as photo and video. Two separate entries,
    // one of them a specific video type, do not count, and neither does null.
    assertTrue(MediaRules.photoAndVideo(new String[] {"image/*, video/*"}));
    assertFalse(MediaRules.photoAndVideo(new String[] {"image/*", "video/mp4"}));
    assertFalse(MediaRules.photoAndVideo(null));
    // Only the part after the last slash or backslash is kept, ':' and '?' become '_', and ".."
    // falls back to the given default.
    assertEquals("c.txt", MediaRules.safeName("a/b\\c.txt", "file"));
    assertEquals("a_b_.txt", MediaRules.safeName("a:b?.txt", "file"));
    assertEquals("file", MediaRules.safeName("..", "file"));
    // 130 characters plus ".jpeg" makes 135, so the name is expected to be cut to 120 while
    // keeping its extension, which leaves 115 x's.
    String clipped = MediaRules.safeName("x".repeat(130) + ".jpeg", "file");
    assertEquals(120, clipped.length());
    assertTrue(clipped.endsWith(".jpeg"));
    // A 17-character extension still yields exactly 120 characters. Which part is kept is not
    // checked here.
    assertEquals(120, MediaRules.safeName("y".repeat(130) + ".toolongextension", "file").length());
    // Only a lowercase UUID is accepted. Uppercase letters or a path prefix are rejected.
    assertTrue(MediaRules.batchId(UUID.randomUUID().toString()));
    assertFalse(MediaRules.batchId(UUID.randomUUID().toString().toUpperCase()));
    assertFalse(MediaRules.batchId("../" + UUID.randomUUID()));
    // A missing limit gives 60, 500 is capped at 120, 0 is raised to 1, and a negative offset
    // becomes 0.
    assertEquals(60, MediaRules.pageLimit(null));
    assertEquals(120, MediaRules.pageLimit(500));
    assertEquals(1, MediaRules.pageLimit(0));
    assertEquals(0, MediaRules.pageOffset(-5));
    // Surrounding spaces are trimmed and a signed integer is accepted. Any other text gives null.
    assertEquals("-12", MediaRules.albumId(" -12 "));
    assertNull(MediaRules.albumId("1 OR 1=1"));
    assertTrue(MediaRules.allVideos(" videos "));
    // HEIF is expected to need conversion to JPEG and PNG not. jpegName swaps the extension to
    // .jpg and gives "photo.jpg" for null.
    assertTrue(MediaRules.needsJpeg("image/heif"));
    assertFalse(MediaRules.needsJpeg("image/png"));
    assertEquals("IMG.jpg", MediaRules.jpegName("IMG.heic"));
    assertEquals("photo.jpg", MediaRules.jpegName(null));
    // The test expects a sample factor of 4 for these sizes, and 1 when the inputs are zero or
    // negative.
    assertEquals(4, MediaRules.sampleFor(10000, 3000));
    assertEquals(1, MediaRules.sampleFor(0, -1));
  }

  @Test
  public void storeRulesTellPlayFromOtherInstallers() {
    // Only the Play Store's package name reads as "play"; null and any other installer read as
    // "other".
    assertEquals("play", StoreRules.installer("com.android.vending"));
    assertEquals("other", StoreRules.installer(null));
    assertEquals("other", StoreRules.installer("com.example.store"));
    // An update in progress that the developer triggered is offered just as an available update
    // is.
    assertTrue(StoreRules.offered(UpdateAvailability.UPDATE_AVAILABLE));
    assertTrue(StoreRules.offered(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS));
    assertFalse(StoreRules.offered(UpdateAvailability.UPDATE_NOT_AVAILABLE));
  }

  @Test
  public void callNoticeIdsStayApartAndAgreeOnOneCall() {
    String call = UUID.randomUUID().toString();
    // Each range spans 1024 ids and the two ranges do not overlap, so a ringing notice and a
    // missed-call notice never share an id.
    assertTrue(IncomingCall.idOf(call) >= 7400 && IncomingCall.idOf(call) <= 8423);
    assertTrue(IncomingCall.missedOf(call) >= 9000 && IncomingCall.missedOf(call) <= 10023);
    NotificationManager notices = app.getSystemService(NotificationManager.class);
    String until = String.valueOf(System.currentTimeMillis() + 60_000);
    // The id of the push is spelt in capitals: the notice is still the call's.
    IncomingCall.show(app, PushTest.data("callId", call.toUpperCase(), "until", until));
    assertNotNull(shadowOf(notices).getNotification(IncomingCall.idOf(call)));
    // Cancelling with the lowercase id removes the notice that was shown under the uppercase
    // spelling.
    IncomingCall.cancel(app, call);
    assertNull(shadowOf(notices).getNotification(IncomingCall.idOf(call)));
    // A ring past its deadline, or without one, and a call id that is no UUID ring nothing.
    IncomingCall.show(app, PushTest.data("callId", call, "until", "1000"));
    IncomingCall.show(app, PushTest.data("callId", call));
    IncomingCall.show(app, PushTest.data("callId", "call-1", "until", until));
    // Zero active notices shows that none of the three show calls above posted anything.
    assertEquals(0, notices.getActiveNotifications().length);
    // A missed call only when marked missed.
    IncomingCall.end(app, PushTest.data("callId", call));
    assertNull(shadowOf(notices).getNotification(IncomingCall.missedOf(call)));
  }

  @Test
  public void siteRequestsGoOnlyWithTheSessionAndItsCsrfCookie() throws Exception {
    // The origin is expected on localhost port 8443 over HTTPS.
    assertEquals("https://localhost:8443", SiteRequest.origin(app));
    // Names are matched exactly, so "x__Host-obnerex_csrf" and "__Host-obnerex_csrf_old" are
    // passed over, and the first exact match, "3", wins over the later "4".
    assertEquals("3", SiteRequest.cookie("x__Host-obnerex_csrf=1; __Host-obnerex_csrf_old=2; __Host-obnerex_csrf=3; __Host-obnerex_csrf=4", "__Host-obnerex_csrf"));
    assertNull(SiteRequest.cookie("a=1", "__Host-obnerex_csrf"));
    String conversation = "/api/messenger/conversations/" + UUID.randomUUID();
    Page.site();
    CookieManager.getInstance().removeAllCookies(null);
    // With no cookies at all, the post is expected to return 0, as it does without the CSRF
    // cookie.
    assertEquals(0, SiteRequest.post(app, conversation + "/messages", "{\"body\":\"hi\"}"));
    Page.signIn();
    // Keeps only the obnerex_session=… pair from the cookie string, so reinstalling it below gives
    // a session without its CSRF cookie.
    String session = CookieManager.getInstance().getCookie(Page.ORIGIN).replaceAll(".*(obnerex_session=[^;]*).*", "$1");
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().setCookie(Page.ORIGIN, session);
    // Without the CSRF cookie nothing is sent.
    assertEquals(0, SiteRequest.post(app, conversation + "/messages", "{\"body\":\"hi\"}"));
    // Signing in again restores both cookies before the posts that are expected to reach the site.
    Page.signIn();
    // A body of only a space is expected to be refused with 400.
    assertEquals(400, SiteRequest.post(app, conversation + "/messages", "{\"body\":\" \"}"));
    // Posting the same clientKey twice returns 201 both times, yet the site keeps one message.
    // substring(29) strips "/api/messenger/conversations/", which is 29 characters, to leave the
    // conversation id.
    assertEquals(201, SiteRequest.post(app, conversation + "/messages", "{\"clientKey\":\"k\",\"body\":\"hi\"}"));
    assertEquals(201, SiteRequest.post(app, conversation + "/messages", "{\"clientKey\":\"k\",\"body\":\"hi\"}"));
    assertEquals(1, Page.site().messages(conversation.substring(29)).size());

    Files.write(new File(Page.data, "ada.png").toPath(), new byte[] {7, 8, 9});
    // The third argument acts as a size bound: a 3-byte file comes back with 3 and gives null with
    // 2. A missing file and a URL on another host also give null.
    assertArrayEquals(new byte[] {7, 8, 9}, SiteRequest.get(app, "/api/messenger/avatars/ada.png", 3));
    assertNull(SiteRequest.get(app, "/api/messenger/avatars/ada.png", 2));
    assertNull(SiteRequest.get(app, "/api/messenger/avatars/nobody.png", 100));
    assertNull(SiteRequest.get(app, "https://elsewhere.example/ada.png", 100));
  }

  @Test
  public void messageNoticesDropRepeatsAndLinesAlreadyRead() {
    String conversation = UUID.randomUUID().toString();
    String actor = UUID.randomUUID().toString();
    String notice = UUID.randomUUID().toString();
    Map<String, String> first = PushTest.data("conversationId", conversation, "noticeId", notice,
        "sender", "Ada", "text", "one", "sequence", "1", "recipientId", actor);
    MessageNotices.show(app, first);
    // Removed, then delivered again: a notice id is shown once.
    MessageNotices.clear(app, conversation);
    MessageNotices.show(app, first);
    assertNull(PushTest.tagged(conversation, MessageNotices.ID));
    // Without a notice id, a line at or below the read mark is not shown.
    ReadNotices.apply(app, actor, conversation, 5);
    ReadNotices.apply(app, actor, conversation, 3);
    assertTrue(ReadNotices.seen(app, actor, conversation, 5));
    assertFalse(ReadNotices.seen(app, actor, conversation, 6));
    assertFalse(ReadNotices.seen(app, "someone", conversation, 1));
    MessageNotices.show(app, PushTest.data("conversationId", conversation, "sender", "Ada", "text", "old", "sequence", "4", "recipientId", actor));
    assertNull(PushTest.tagged(conversation, MessageNotices.ID));
    for (int sequence = 6; sequence <= 14; sequence++) {
      MessageNotices.show(app, PushTest.data("conversationId", conversation, "sender", "Ada", "text", "line " + sequence,
          "sequence", String.valueOf(sequence), "recipientId", actor));
    }
    NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
        PushTest.tagged(conversation, MessageNotices.ID));
    assertEquals(7, style.getMessages().size());
    assertEquals("line 8", style.getMessages().get(0).getText().toString());
    // Another reader's marks leave the lines; this reader's remove those read.
    ReadNotices.apply(app, UUID.randomUUID().toString(), conversation, 14);
    ReadNotices.apply(app, actor, conversation, 12);
    style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(PushTest.tagged(conversation, MessageNotices.ID));
    assertEquals(2, style.getMessages().size());
    ReadNotices.apply(app, actor, conversation, 14);
    assertNull(PushTest.tagged(conversation, MessageNotices.ID));
  }

  @Test
  public void playbackPositionsAdvanceWithTimeAndRateWithinTheTrack() throws Exception {
    MainActivity activity = Page.launch(Page.launcher());
    // The plugin instance is fetched through the bridge so that its position fields can be read
    // directly.
    ShellPlayback playback = (ShellPlayback) activity.getBridge().getPlugin("ShellPlayback").getInstance();
    String track = UUID.randomUUID().toString();
    Page.call(activity, "ShellPlayback", "update", new JSObject().put("id", track).put("attachment", UUID.randomUUID().toString())
        .put("duration", 20.0).put("position", 10.0).put("rate", 1.5).put("playing", true));
    // Starting at 10 s and playing at rate 1.5, 2000 ms on gives 10000 + 2000 × 1.5 = 13000 ms.
    ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
    assertEquals(13000, playback.estimatedPosition());
    ShadowSystemClock.advanceBy(Duration.ofMillis(60000));
    // A further 60 s would pass the 20 s duration, so the estimate stops at 20000 ms.
    assertEquals(20000, playback.estimatedPosition());
    Page.call(activity, "ShellPlayback", "update", new JSObject().put("id", track).put("attachment", UUID.randomUUID().toString())
        .put("duration", 20.0).put("position", 95.0).put("playing", false));
    // A paused update with a position of 95 s is expected to be held to the 20 s duration, that is
    // 20000 ms.
    assertEquals(20000, playback.position);
    // Another id does not end the track that this page holds.
    Page.call(activity, "ShellPlayback", "clear", new JSObject().put("id", UUID.randomUUID().toString()));
    assertEquals(playback, ShellPlayback.owner);
    // Clearing with the id of the held track releases ownership.
    Page.call(activity, "ShellPlayback", "clear", new JSObject().put("id", track));
    assertNull(ShellPlayback.owner);
  }
}
