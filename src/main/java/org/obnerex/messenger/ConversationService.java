package org.obnerex.messenger;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.ServiceCompat;

public class ConversationService extends Service {

  private static final String CHANNEL = "calls-ongoing";
  static final String ACTION_HANGUP = "org.obnerex.messenger.HANGUP";

  static ConversationService current;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private PowerManager.WakeLock cpu;
  private CallAudioRoute route;
  private String callId;
  // SystemClock so a timezone/clock jump can't make the lifeline look stale or immortal.
  private long lastResponse;

  // Keeps the live call in the foreground (ongoing notification, audio route, CPU wake lock) and
  // pulses the call while it runs.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A hangup intent carries no "id" extra, so it is handled before the id check and must not
    // replace callId or stop the service.
    if (intent != null && ACTION_HANGUP.equals(intent.getAction())) {
      String live = callId;
      if (live != null) AndroidCall.hangup(live);
      return START_NOT_STICKY;
    }
    // Without a call id there is no call to keep in the foreground.
    if (intent == null || intent.getStringExtra("id") == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    callId = intent.getStringExtra("id");
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // A silent channel for the ongoing call; the older channel id is removed.
      String name = getString(R.string.ongoing_calls);
      NotificationChannel ch = new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT);
      ch.setSound(null, null);
      ch.enableVibration(false);
      manager.createNotificationChannel(ch);
      manager.deleteNotificationChannel("active-conversation");
    }
    String conversationName = intent.getStringExtra("name");
    if (conversationName == null || conversationName.trim().isEmpty()) conversationName = getString(R.string.app_name);
    // Tapping the notification brings the existing MainActivity back to the front.
    final PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    final PendingIntent hangup = PendingIntent.getService(this, 1, new Intent(this, ConversationService.class)
        .setAction(ACTION_HANGUP),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    final boolean video = intent.getBooleanExtra("video", false);
    // The peer's avatar, or null; it is decoded on a worker thread after the service has started.
    final String avatarPath = intent.getStringExtra("avatar");
    final String title = conversationName;
    // Captured once so the avatar repost keeps the same chronometer base as the first notice.
    final long since = System.currentTimeMillis();
    // The first notification goes up without the avatar so image loading stays off the start path.
    Notification notice = notice(title, video, null, open, hangup, since);
    // Media playback is always claimed. Microphone and camera are added only when their permission
    // is granted, because newer Android throws from startForeground for a type whose permission is
    // missing.
    int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
      types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    }
    try {
      if (video
          && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
      }
      // The id 541 must match the notify call in the avatar thread so that repost replaces this
      // notice.
      ServiceCompat.startForeground(this, 541, notice, types);
      // Hold the call's audio routing for as long as the service lives.
      if (route == null) route = new CallAudioRoute(this);
      // Keep the CPU awake for the whole call so the pulse keeps running with the screen off;
      // released in onDestroy.
      if (cpu == null) {
        cpu = getSystemService(PowerManager.class).newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, "Duoliao:conversation");
        cpu.acquire();
      }
      // Set only after startForeground succeeded, so a failed start never becomes current.
      current = this;
      if (avatarPath != null && !avatarPath.isEmpty()) {
        new Thread(() -> {
          Bitmap avatar = Avatars.load(this, avatarPath);
          // A failed load leaves the text-only notice as it is.
          if (avatar == null) return;
          handler.post(() -> {
            // Only update the notification while this service is still the current one.
            if (current != this) return;
            manager.notify(541, notice(title, video, avatar, open, hangup, since));
          });
        }, "duoliao-call-avatar").start();
      }
    } catch (RuntimeException ignored) {
      // Without a foreground notification the service cannot keep the call; stop instead.
      stopSelf();
      return START_NOT_STICKY;
    }
    // Each start gives the call a fresh 90s window before the pulse can give up on it.
    lastResponse = SystemClock.elapsedRealtime();
    // Removing first keeps repeated starts from running two pulse chains at once.
    handler.removeCallbacks(pulse);
    // The pulse runs every 10s, so a silent call stops at the first pulse after 90s without an
    // acknowledgement, within about 100s.
    handler.postDelayed(pulse, 10000);
    return START_NOT_STICKY;
  }

  // The notification is rebuilt from immutable call data so an async avatar update cannot mutate a
  // shared mutable Builder from the main/worker boundary.
  private Notification notice(String title, boolean video, Bitmap avatar,
      PendingIntent open, PendingIntent hangup, long since) {
    Person person = new Person.Builder()
      .setName(title).setIcon(Avatars.icon(avatar)).setImportant(true).build();
    return new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_duoliao)
      .setContentIntent(open)
      .setOngoing(true)
      .setGroup(CHANNEL)
      .setStyle(NotificationCompat.CallStyle.forOngoingCall(person, hangup).setIsVideo(video))
      // The chronometer counts up from when the service was started for this call.
      .setUsesChronometer(true)
      .setWhen(since)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .build();
  }

  // The service stops together with the app's task.
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    stopSelf();
  }

  /**
   * Acknowledgements for any other call id are ignored. id must be non-null.
   */
  void acknowledged(String id) {
    if (id.equals(callId)) lastResponse = SystemClock.elapsedRealtime();
  }

  private final Runnable pulse = new Runnable() {
    @Override public void run() {
      // SystemClock, not currentTimeMillis: a wall clock change must not end the call.
      // Stop once nothing has acknowledged the call for 90s or the call is no longer alive.
      if (SystemClock.elapsedRealtime() - lastResponse > 90000 || !AndroidCall.pulse(callId)) {
        stopSelf();
        return;
      }
      handler.postDelayed(this, 10000);
    }
  };

  @Override
  public void onDestroy() {
    // Removed first so a queued pulse cannot call stopSelf on a destroyed service.
    handler.removeCallbacks(pulse);
    if (route != null) route.close();
    // WakeLock.release throws if the lock is not held, so the isHeld check guards it.
    if (cpu != null && cpu.isHeld()) cpu.release();
    // A newer instance may already be current, and it must not be cleared.
    if (current == this) current = null;
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
