package org.obnerex.messenger;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

  /**
   * How long the activity may show over the lock screen without a live call.
   */
  private static final long LOCK_GRACE_MS = 90000;

  // True while the activity is resumed; incoming-call notices are not posted then.
  static volatile boolean visible;

  // Whether the activity's window currently has input focus.
  static volatile boolean windowFocused;

  private boolean created;

  // Showing over the lock screen is only a grace period: once it runs out the override is
  // dropped unless a call is actually live.
  private final Runnable lockGrace = () -> {
    if (!AndroidCall.inCall()) overLock(false);
  };

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    windowFocused = hasFocus;
  }

  @Override
  public void onResume() {
    super.onResume();
    // show reads this from another thread, hence volatile.
    visible = true;
  }

  @Override
  public void onPause() {
    visible = false;
    super.onPause();
  }

  @Override
  public void onStop() {
    // Leaving the screen drops the lock-screen override at once unless a call is live.
    if (!AndroidCall.inCall()) overLock(false);
    super.onStop();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The first launch is handled by onCreate after its WebView and bridge exist.
    if (!created) return;
    // Updating the stored intent keeps getIntent in step with the intent being routed.
    setIntent(intent);
    route(intent);
  }

  private void route(Intent intent) {
    if (intent == null) return;
    // An intent replayed from Recents must not answer, ring or share again.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
    // A share into the app; the intent is replaced so it cannot be shared a second time.
    if (ShareInbox.receive(this, intent)) {
      setIntent(new Intent(this, MainActivity.class));
      return;
    }
    // Answer tapped on the ringing notice.
    String callId = intent.getStringExtra("callId");
    // Ringing notice or full-screen intent opened.
    String ringing = intent.getStringExtra("ringing");
    String conversationId = intent.getStringExtra("conversationId");
    // Answer needs both the answer action and a call id. A ringing extra alone only shows the
    // ringing screen.
    if (IncomingCall.ACTION_ANSWER.equals(intent.getAction()) && callId != null) {
      // Lets the call screen appear over the keyguard and starts the grace timer.
      overLock(true);
      // Dismiss the ringing notice before handing the answer to the page.
      IncomingCall.cancel(this, callId);
      AndroidCall.deliver(getBridge(), "answer", callId, null);
    } else if (ringing != null) {
      overLock(true);
      AndroidCall.deliver(getBridge(), "ringing", ringing, null);
    } else if (conversationId != null) {
      AndroidCall.deliver(getBridge(), "open", null, conversationId,
        intent.getStringExtra("messageId"),
        intent.getStringExtra("messageSequence"));
    }
  }

  void overLock(boolean on) {
    // Below API 27 no window flags are set; only the grace timer is rescheduled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(on);
      setTurnScreenOn(on);
    }
    View decor = getWindow().getDecorView();
    // At most one grace timer is pending. Calling with false cancels it, and calling with true
    // restarts the full 90s.
    decor.removeCallbacks(lockGrace);
    if (on) decor.postDelayed(lockGrace, LOCK_GRACE_MS);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Capacitor plugins are registered before super.onCreate, which builds the bridge that loads
    // them.
    registerPlugin(AndroidCall.class);
    registerPlugin(TextMenu.class);
    registerPlugin(ScreenGuard.class);
    registerPlugin(MediaRotation.class);
    registerPlugin(ShellNotices.class);
    registerPlugin(ShellPlayback.class);
    registerPlugin(ShellCamera.class);
    registerPlugin(ShareInbox.class);
    registerPlugin(RecentPhotos.class);
    registerPlugin(SaveFile.class);
    registerPlugin(UploadHold.class);
    registerPlugin(StoreUpdate.class);
    super.onCreate(savedInstanceState);
    // On Android 12+ the splash screen is removed here and the page is told once it is uncovered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      getSplashScreen().setOnExitAnimationListener(splashScreenView -> {
        splashScreenView.remove();
        getBridge().getWebView().evaluateJavascript(
          "dispatchEvent(new Event('duoliao-uncovered'))", null);
      });
    }
    getBridge().getWebView().setWebChromeClient(new ShellChromeClient(getBridge()));
    getBridge().addWebViewListener(new WebViewListener() {
      @Override public void onPageStarted(WebView view) {
        MediaRotation.apply(MainActivity.this, false);
      }
      @Override public void onPageLoaded(WebView view) {
        view.post(() ->
          getBridge().getWebViewClient().onPageCommitVisible(view, view.getUrl()));
      }
    });
    // Channels exist before any notification can be built, including for the launch intent.
    IncomingCall.channels(this);
    created = true;
    // A recreated activity gets a saved state and skips routing, so the same launch intent is not
    // answered or shared twice.
    if (savedInstanceState == null) route(getIntent());
  }

  @Override
  public void onActionModeStarted(ActionMode mode) {
    super.onActionModeStarted(mode);
    // Unless the native menu is wanted, the floating selection menu is emptied and hidden.
    if (!TextMenu.nativeMenu && mode.getType() == ActionMode.TYPE_FLOATING) {
      mode.getMenu().clear();
      mode.hide(ViewConfiguration.getDefaultActionModeHideDuration());
    }
  }
}
