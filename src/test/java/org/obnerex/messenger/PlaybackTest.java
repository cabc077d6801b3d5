/*
 * Tests the ShellPlayback plugin and PlaybackService. A playing update from the page starts the
 * service, whose foreground notice shows the track and a Pause button. The notice's buttons come
 * back to the page as "control" events. Pausing the activity while playing suspends the page and
 * hands the track to a native MediaPlayer at the page's position; resuming hands it back with the
 * position. A paused update for an unknown track starts nothing, and a page from another origin is
 * refused.
 */
package org.obnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;

import com.getcapacitor.JSObject;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

  /**
   * Both fields are static; clearing them stops a service or owner from one test carrying into the
   * next.
   */
  @After
  public void alone() {
    PlaybackService.current = null;
    ShellPlayback.owner = null;
  }

  @Test
  public void playbackShowsTheSessionSendsControlsAndHandsTheTrackToTheNativePlayerWhileHidden() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Page.signIn();
    ActivityController<MainActivity> controller = Page.start(Page.launcher());
    MainActivity activity = controller.get();
    String controls = Page.post(activity, "ShellPlayback", "addListener", new JSObject().put("eventName", "control"));
    String track = UUID.randomUUID().toString();
    JSONObject played = Page.call(activity, "ShellPlayback", "update", new JSObject().put("id", track)
        .put("attachment", UUID.randomUUID().toString()).put("title", "Song").put("artist", "Ada")
        .put("duration", 180.0).put("position", 12.5).put("playing", true));
    assertEquals(true, played.getBoolean("success"));
    Intent started = shadowOf(app).getNextStartedService();
    // Robolectric only records the started service, so it is built from that intent and started to
    // produce its foreground notification.
    ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);
    Notification shown = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Song", shown.extras.getString(Notification.EXTRA_TITLE));
    // The track was sent with playing true, so the first button offered is Pause.
    assertEquals("Pause", shown.actions[0].title.toString());

    // The notice's button, as Android delivers it to the service.
    service.withIntent(new Intent(app, PlaybackService.class).setAction("pause").putExtra("id", track)).startCommand(0, 2);
    JSONObject pause = Page.answer(controls, 1).getJSONObject("data");
    assertEquals("pause", pause.getString("action"));
    assertEquals(track, pause.getString("id"));

    // Hidden while playing: the page suspends and the native player takes the track (Robolectric's
    // player is told the track's length).
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
    // A one-element array lets the create listener's lambda hand out the player it sees.
    MediaPlayer[] player = new MediaPlayer[1];
    ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
    controller.pause();
    assertEquals("suspend", Page.answer(controls, 2).getJSONObject("data").getString("action"));
    Page.await("native player playing", () -> player[0] != null && player[0].isPlaying());
    // 12500 ms is the page's position of 12.5 seconds; a 1000 ms tolerance allows for time played
    // in between.
    assertEquals(12500, player[0].getCurrentPosition(), 1000);
    controller.resume();
    JSONObject back = Page.answer(controls, 3).getJSONObject("data");
    assertEquals("resume", back.getString("action"));
    // The resume event reports the position in seconds, here 12.5 with one second of tolerance.
    assertEquals(12.5, back.getDouble("position"), 1.0);

    // Clearing the track must clear PlaybackService.current and make the service stop itself.
    Page.call(activity, "ShellPlayback", "clear", new JSObject().put("id", track));
    assertNull(PlaybackService.current);
    assertEquals(true, shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void onlyTheTrustedPageDrivesPlaybackAndAPausedUnknownTrackIsIgnored() throws Exception {
    MainActivity activity = Page.launch(Page.launcher());
    // A paused update for a track the service has never seen still answers success but starts no
    // service.
    JSONObject paused = Page.call(activity, "ShellPlayback", "update", new JSObject()
        .put("id", UUID.randomUUID().toString()).put("attachment", UUID.randomUUID().toString()).put("playing", false));
    assertEquals(true, paused.getBoolean("success"));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    // This plain-http URL differs from Page.ORIGIN in scheme, so the next update is refused with
    // the error message "origin".
    activity.getBridge().getWebView().loadUrl("http://localhost:8443/");
    JSONObject refused = Page.call(activity, "ShellPlayback", "update", new JSObject()
        .put("id", UUID.randomUUID().toString()).put("attachment", UUID.randomUUID().toString()).put("playing", true));
    assertEquals("origin", refused.getJSONObject("error").getString("message"));
  }
}
