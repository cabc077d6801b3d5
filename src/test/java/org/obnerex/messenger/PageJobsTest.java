/*
 * Drives MainActivity's plugins and intents through Page's bridge helpers: answering a ringing
 * call, new intents that become "ringing" and "open" events, the selection menu, ScreenGuard's
 * secure flag, MediaRotation's orientation and bars, UploadHold's foreground service and
 * StoreUpdate. Each test launches the activity through Page, posts plugin calls as the page would,
 * then reads window, notification or started-service state. Events come back as bridge answers
 * under the addListener callback id, so listen's id is what Page.answer and Page.answers poll.
 */
package org.obnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

  // The page's listener for an event; answers retained for it arrive at once.
  private static String listen(MainActivity activity, String plugin, String event) {
    // The returned callback id is the one every event for this listener carries, so the n-th event
    // is Page.answer(id, n).
    return Page.post(activity, plugin, "addListener", new JSObject().put("eventName", event));
  }

  @Test
  public void answerFromTheRingingNoticeReachesThePage() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Cleared before the notice is shown so the ringing notice is posted for an app that is not in
    // view.
    MainActivity.visible = false;
    String call = UUID.randomUUID().toString();
    IncomingCall.show(app, PushTest.data("callId", call, "until", String.valueOf(System.currentTimeMillis() + 60_000)));
    NotificationManager notices = app.getSystemService(NotificationManager.class);
    assertNotNull(shadowOf(notices).getNotification(IncomingCall.idOf(call)));
    // The launch intent carries IncomingCall.ACTION_ANSWER and the call id; the activity must then
    // show over the lock screen and remove the ringing notice.
    MainActivity activity = Page.launch(new Intent(app, MainActivity.class)
        .setAction(IncomingCall.ACTION_ANSWER).putExtra("callId", call));
    assertTrue(shadowOf(activity).getShowWhenLocked());
    assertNull(shadowOf(notices).getNotification(IncomingCall.idOf(call)));
    // The listener is added after the launch, yet still receives the answer event, because that
    // answer is retained until a listener arrives.
    JSONObject event = Page.answer(listen(activity, "AndroidCall", "action"), 1).getJSONObject("data");
    assertEquals("answer", event.getString("action"));
    assertEquals(call, event.getString("callId"));
    // Without a live call the lock-screen override ends after its grace.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
    assertFalse(shadowOf(activity).getShowWhenLocked());
  }

  @Test
  public void newIntentsRingAndOpenConversationsButNotFromRecents() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller = Page.start(Page.launcher());
    MainActivity activity = controller.get();
    String events = listen(activity, "AndroidCall", "action");
    String conversation = UUID.randomUUID().toString();
    String message = UUID.randomUUID().toString();
    // This intent is flagged as launched from history (recents), so it must produce no "open"
    // event; that is why exactly two events are expected below.
    controller.newIntent(new Intent(app, MainActivity.class).putExtra("conversationId", conversation)
        .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
    // A "ringing" extra becomes a ringing action whose callId is the extra's value.
    controller.newIntent(new Intent(app, MainActivity.class).putExtra("ringing", "r1"));
    controller.newIntent(new Intent(app, MainActivity.class).putExtra("conversationId", conversation)
        .putExtra("messageId", message).putExtra("messageSequence", "9"));
    // The recents intent was skipped, so event 1 is the ringing and event 2 the open with its
    // message id and sequence.
    JSONObject ringing = Page.answer(events, 1).getJSONObject("data");
    assertEquals("ringing", ringing.getString("action"));
    assertEquals("r1", ringing.getString("callId"));
    JSONObject open = Page.answer(events, 2).getJSONObject("data");
    assertEquals("open", open.getString("action"));
    assertEquals(conversation, open.getString("conversationId"));
    assertEquals(message, open.getString("messageId"));
    assertEquals("9", open.getString("messageSequence"));
    // Exactly two answers shows that the recents intent added nothing.
    assertEquals(2, Page.answers(events).size());
  }

  // A floating selection menu as the WebView starts it.
  static final class Selection extends ActionMode {
    final Menu menu = new RoboMenu();
    /**
     * -1 means hide() was never called, since any duration passed to it is recorded as is.
     */
    long hidden = -1;

    @Override public int getType() { return TYPE_FLOATING; }
    @Override public void hide(long duration) { hidden = duration; }
    @Override public Menu getMenu() { return menu; }
    @Override public void setTitle(CharSequence title) { }
    @Override public void setTitle(int resId) { }
    @Override public void setSubtitle(CharSequence subtitle) { }
    @Override public void setSubtitle(int resId) { }
    @Override public void setCustomView(View view) { }
    @Override public void invalidate() { }
    @Override public void finish() { }
    @Override public CharSequence getTitle() { return null; }
    @Override public CharSequence getSubtitle() { return null; }
    @Override public View getCustomView() { return null; }
    @Override public MenuInflater getMenuInflater() { return null; }
  }

  @Test
  public void theSelectionMenuIsEmptiedAndHiddenUnlessNativeIsWanted() {
    MainActivity activity = Page.launch(Page.launcher());
    // With native off, starting the mode must empty its menu and hide it (a recorded duration of
    // zero or more).
    Page.call(activity, "TextMenu", "set", new JSObject().put("native", false));
    Selection selection = new Selection();
    selection.menu.add("Copy");
    activity.onActionModeStarted(selection);
    assertEquals(0, selection.menu.size());
    assertTrue(selection.hidden >= 0);

    // With native on, the menu keeps its item and hide() is never called.
    Page.call(activity, "TextMenu", "set", new JSObject().put("native", true));
    Selection kept = new Selection();
    kept.menu.add("Copy");
    activity.onActionModeStarted(kept);
    assertEquals(1, kept.menu.size());
    assertEquals(-1, kept.hidden);
  }

  @Test
  public void screenGuardSetsAndClearsSecureWindows() {
    MainActivity activity = Page.launch(Page.launcher());
    Page.call(activity, "ScreenGuard", "set", new JSObject().put("on", true));
    // Idling runs any work the call posted to the main looper before the window flags are read.
    Page.idle();
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    Page.call(activity, "ScreenGuard", "set", new JSObject().put("on", false));
    Page.idle();
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Test
  public void rotationFreesTheOrientationAndHidesBarsOnlyInLandscape() {
    MainActivity activity = Page.launch(Page.launcher());
    // A page start at Page.ORIGIN is reported first, and the orientation is then expected to be
    // portrait.
    activity.getBridge().getWebViewClient().onPageStarted(activity.getBridge().getWebView(), Page.ORIGIN, null);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    Page.call(activity, "MediaRotation", "set", new JSObject().put("enabled", true));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    // Masking the requested visible types with both bar types checks that status and navigation
    // bars are both requested visible (result equals bars) or both hidden (result 0).
    int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    assertEquals(bars, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
    // Switching the qualifiers to landscape and delivering the new configuration is what hides the
    // bars while rotation is enabled.
    RuntimeEnvironment.setQualifiers("+land");
    activity.onConfigurationChanged(activity.getResources().getConfiguration());
    assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
    // Disabling rotation returns to portrait and shows the bars again, although the configuration
    // is still landscape.
    Page.call(activity, "MediaRotation", "set", new JSObject().put("enabled", false));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertEquals(bars, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
  }

  @Test
  public void aTransferHoldsTheUploadServiceWithItsTitle() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity activity = Page.launch(Page.launcher());
    // Marking a download active starts UploadService; its notice title is derived from the kind,
    // here "Downloading".
    Page.call(activity, "UploadHold", "set", new JSObject().put("active", true).put("kind", "download"));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
    // Robolectric only records the started service, so the test builds it from the recorded intent
    // and runs startCommand to get its foreground notification.
    ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
    assertEquals("Downloading", shadowOf(service.get()).getLastForegroundNotification()
        .extras.getString(android.app.Notification.EXTRA_TITLE));
    // Going inactive must make the service stop itself and clear the static UploadService.current.
    Page.call(activity, "UploadHold", "set", new JSObject().put("active", false));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertNull(UploadService.current);
  }

  @Test
  public void anAppNotFromPlayIsSentToTheStoreListing() throws Exception {
    MainActivity activity = Page.launch(Page.launcher());
    // Under Robolectric the installer is reported as "other" with no update available, and update
    // still succeeds by opening the store listing.
    JSONObject check = Page.call(activity, "StoreUpdate", "check", new JSObject()).getJSONObject("data");
    assertEquals("other", check.getString("installer"));
    assertFalse(check.getBoolean("available"));
    assertTrue(Page.call(activity, "StoreUpdate", "update", new JSObject()).getBoolean("success"));
    Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("market://details?id=org.obnerex.messenger", store.getDataString());
    // The intent is pinned to the StoreRules.PLAY package rather than left to any app that handles
    // market links.
    assertEquals(StoreRules.PLAY, store.getPackage());
  }
}
