package org.obnerex.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.util.Map;
import java.util.UUID;

// Notification surface for an incoming call: the ringing notice with Answer/Decline,
// its cancellation, and the missed-call notice.
//
//  - only a valid UUID becomes the notification id and the intent extras; the peer name
//    is used only as display text
//  - Answer is an activity intent to MainActivity carrying only the call id
//  - Decline is handled natively by CallActionReceiver
//  - the full-screen intent and the content intent open the same ringing screen
//  - the notice times out on its own with setTimeoutAfter
final class IncomingCall {
  static final String RING = "calls-incoming";
  static final String MISSED = "calls-missed";
  static final String ACTION_ANSWER = "org.obnerex.messenger.ANSWER";
  static final String ACTION_DECLINE = "org.obnerex.messenger.DECLINE";
  // Guards posting and cancelling the ringing notification, so an avatar update cannot
  // bring back a notice that was cancelled in between.
  private static final Object LOCK = new Object();

  private IncomingCall() {}

  static int idOf(String callId) {
    // The result always lies in 7400..8423, and missedOf gives 9000..10023. A ringing id and a
    // missed id therefore never collide, and cancel never removes a missed notice.
    return (callId.hashCode() & 0x3ff) + 7400;
  }

  static int missedOf(String callId) {
    return (callId.hashCode() & 0x3ff) + 9000;
  }

  // Normalises an untrusted call id; anything that is not a UUID is dropped.
  private static String safeId(String raw) {
    try {
      // The round trip also yields the canonical lowercase form. Because idOf hashes the string,
      // show, end and cancel then agree on one notification id for the same call.
      return UUID.fromString(raw).toString();
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  // Channels are idempotent and this may run in a process where MainActivity.onCreate
  // never happened, so the ringer creates its own.
  static void channels(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel ring = new NotificationChannel(RING,
      context.getString(R.string.incoming_calls), NotificationManager.IMPORTANCE_HIGH);
    ring.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    ring.enableVibration(true);
    // The pattern is 0 ms delay, then 800 ms on and 800 ms off.
    ring.setVibrationPattern(new long[] { 0, 800, 800 });
    ring.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    manager.createNotificationChannel(ring);
    NotificationChannel missed = new NotificationChannel(MISSED,
      context.getString(R.string.missed_calls), NotificationManager.IMPORTANCE_HIGH);
    manager.createNotificationChannel(missed);
    NotificationChannel messages = new NotificationChannel(MessageNotices.CHANNEL,
      context.getString(R.string.messages_channel), NotificationManager.IMPORTANCE_HIGH);
    manager.createNotificationChannel(messages);
  }

  // Posts the ringing notice, then swaps in the peer's avatar once it has loaded.
  // The avatar is loaded outside LOCK.
  static void show(Context context, Map<String, String> data) {
    final String callId = safeId(data.get("callId"));
    // No notice while the app itself is on screen.
    if (callId == null || MainActivity.visible) return;
    // A ring past its deadline is not shown.
    long until = parse(data.get("until"));
    // until is in epoch milliseconds. If it is missing or unparseable it becomes 0, so remaining
    // is negative and nothing is posted.
    long remaining = until - System.currentTimeMillis();
    if (remaining <= 0) return;
    channels(context);
    final String name = text(data.get("name"), context.getString(R.string.app_name));
    final boolean video = "1".equals(data.get("video"));
    final String avatar = data.get("avatar");
    // The peer's avatar if it is already cached.
    final Bitmap peer = Avatars.cached(avatar);
    final NotificationManager manager = context.getSystemService(NotificationManager.class);
    synchronized (LOCK) {
      // Posted under LOCK so this notify cannot interleave with cancel.
      manager.notify(idOf(callId), ring(context, callId, name, video, peer, remaining));
    }
    // Not cached yet: load it after the notice is up and repost it with the avatar. A failed
    // load keeps the text-only notice.
    if (peer == null && avatar != null && !avatar.isEmpty()) {
      // Decoding happens on the calling thread outside LOCK, so a concurrent cancel is not held up
      // by image loading.
      Bitmap avatarBitmap = Avatars.load(context, avatar);
      // Recomputed so the reposted notice still times out at the same until, not a fresh full
      // interval later.
      long avatarRemaining = until - System.currentTimeMillis();
      if (avatarBitmap == null || avatarRemaining <= 0) return;
      synchronized (LOCK) {
        // The check and the repost both sit under LOCK. A cancel or decline that happened during
        // the load therefore wins, and the notice is not brought back.
        if (ringing(context, callId)) {
          manager.notify(idOf(callId), ring(context, callId, name, video, avatarBitmap, avatarRemaining));
        }
      }
    }
  }

  // True while the call has not been declined and its ringing notice is still showing.
  private static boolean ringing(Context context, String callId) {
    if (CallActionReceiver.declined(callId)) return false;
    // The notice is absent after a cancel and after setTimeoutAfter has expired.
    StatusBarNotification[] active = context.getSystemService(NotificationManager.class).getActiveNotifications();
    int id = idOf(callId);
    for (StatusBarNotification notification : active) {
      if (notification.getId() == id) return true;
    }
    return false;
  }

  private static Notification ring(Context context, String callId, String name, boolean video,
      Bitmap peer, long remaining) {
    Person caller = new Person.Builder().setName(name).setIcon(Avatars.icon(peer))
        .setImportant(true).build();
    // Answer opens MainActivity with only the call id.
    PendingIntent answer = PendingIntent.getActivity(context, idOf(callId),
      new Intent(context, MainActivity.class).setAction(ACTION_ANSWER).putExtra("callId", callId)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), flags());
    // This uses the same request code as Answer, but as a broadcast it is a separate pending
    // intent.
    PendingIntent decline = PendingIntent.getBroadcast(context, idOf(callId),
      new Intent(context, CallActionReceiver.class).setAction(ACTION_DECLINE)
        .putExtra("callId", callId), flags());
    // The full-screen intent and the content intent are the same pending intent carrying the ring.
    PendingIntent open = PendingIntent.getActivity(context, idOf(callId) + 1,
      new Intent(context, MainActivity.class).setAction(Intent.ACTION_MAIN)
        .putExtra("ringing", callId)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), flags());
    // setOnlyAlertOnce keeps the avatar repost from restarting the ringtone and vibration.
    // setTimeoutAfter removes the notice at until.
    Notification notification = new NotificationCompat.Builder(context, RING)
        .setSmallIcon(R.drawable.ic_stat_duoliao)
        .setContentTitle(name)
        .setContentText(context.getString(video ? R.string.incoming_video : R.string.incoming_audio))
        .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer).setIsVideo(video))
        .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX)
        .setOngoing(true)
        .setAutoCancel(false)
        .setGroup(RING)
        .setFullScreenIntent(open, true).setContentIntent(open)
        .setTimeoutAfter(remaining).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOnlyAlertOnce(true).build();
    // Keep the ringtone repeating until the notice is answered, declined or times out.
    notification.flags |= Notification.FLAG_INSISTENT;
    return notification;
  }

  // Ends the ringing notice; for a missed call that was not declined, posts a missed-call notice.
  static void end(Context context, Map<String, String> data) {
    String callId = safeId(data.get("callId"));
    if (callId == null) return;
    cancel(context, callId);
    // Only an end marked missed as "1" and not declined gets a missed-call notice.
    if (!"1".equals(data.get("missed")) || CallActionReceiver.declined(callId)) return;
    channels(context);
    // Tapping the missed-call notice opens the conversation when its id is valid.
    String conversation = safeId(data.get("conversationId"));
    Intent open = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // An invalid conversation id still leaves the notice opening the app, just without a
    // conversation.
    if (conversation != null) open.putExtra("conversationId", conversation);
    Notification notification = new NotificationCompat.Builder(context, MISSED)
        .setSmallIcon(android.R.drawable.sym_call_missed)
        .setContentTitle(text(data.get("name"), context.getString(R.string.app_name)))
        .setContentText(context.getString(R.string.missed_call))
        .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
        .setAutoCancel(true)
        .setGroup(MISSED)
        .setWhen(System.currentTimeMillis()).setShowWhen(true)
        .setContentIntent(PendingIntent.getActivity(context, missedOf(callId), open, flags())).build();
    context.getSystemService(NotificationManager.class).notify(missedOf(callId), notification);
  }

  static void cancel(Context context, String callId) {
    synchronized (LOCK) {
      context.getSystemService(NotificationManager.class).cancel(idOf(callId));
    }
  }

  private static long parse(String raw) {
    try {
      return Long.parseLong(raw);
    } catch (RuntimeException ignored) {
      // 0 is a deadline in the past, so show treats an unparseable until as expired.
      return 0;
    }
  }

  private static String text(String raw, String fallback) {
    if (raw == null || raw.trim().isEmpty()) return fallback;
    String value = raw.trim();
    // The result is trimmed and capped at 80 chars: a 100-char name keeps its first 80. A blank
    // name falls back.
    return value.length() > 80 ? value.substring(0, 80) : value;
  }

  // Pending intents here are immutable and replace any earlier one with the same request code.
  private static int flags() {
    return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
  }
}
