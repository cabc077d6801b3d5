/*
 * Mirrors the state of ShellPlayback.owner into a MediaSession and a media notification, and
 * routes session callbacks and notification button presses back to that owner. The static current
 * field marks the service instance the owner works with, and controls from any other instance are
 * ignored. publish takes each new state, holds foreground while playing and drops out of it when
 * paused, leaving the notification. Ten minutes of pause, task removal or finish end the service,
 * and onDestroy detaches the owner if this instance was still current.
 */
package org.obnerex.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ServiceCompat;

public class PlaybackService extends Service {

    private static final int ID = 542;
    private static final String CHANNEL = "playback";

    /**
     * The instance the owner is working with; finish and onDestroy clear it only when it still
     * points at this instance.
     */
    static PlaybackService current;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Scheduled by publish while paused and removed on every publish, so any state update restarts
     * or cancels the countdown.
     */
    private final Runnable expire = this::stopPlayback;
    private MediaSession session;
    private PendingIntent open;
    /**
     * foreground tracks whether startForeground is in effect; shown is set by the first
     * startForeground, so only the first publish may enter foreground while paused.
     */
    private boolean foreground, shown;

    private void stopPlayback() {
        // When this is the active instance, shutdown goes through the owner; otherwise only this
        // service stops.
        if (current == this && ShellPlayback.owner != null) {
            ShellPlayback.owner.finish();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android O; this low-importance channel plays no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL, getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        open = PendingIntent.getActivity(
                this,
                ID,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        session = new MediaSession(this, "Duoliao playback");
        session.setSessionActivity(open);
        // Callbacks run on the main handler and are forwarded only while this instance is current.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { control("play", 0); }
            @Override public void onPause() { control("pause", 0); }
            @Override public void onSeekTo(long position) { control("seekto", position); }
        }, handler);
    }

    private void control(String action, long position) {
        if (current == this && ShellPlayback.owner != null) {
            ShellPlayback.owner.control(action, position);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ShellPlayback active = ShellPlayback.owner;
        // With no owner there is nothing to show, so this start is stopped and not restarted.
        if (active == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        current = this;
        active.connected();
        // A notification button start carries play or pause and the item id; it is acted on only
        // when the id matches the current owner, so a button left from an older item does nothing.
        if (intent != null && intent.getAction() != null
                && active.id.equals(intent.getStringExtra("id"))
                && ("play".equals(intent.getAction()) || "pause".equals(intent.getAction()))) {
            control(intent.getAction(), 0);
        }
        publish(active);
        return START_NOT_STICKY;
    }

    void publish(ShellPlayback state) {
        boolean playing = state.playing;
        // Seeking is offered only when the duration is positive.
        long actions = state.duration > 0
                ? PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO
                        | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                : PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;
        session.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, state.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, state.artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, state.duration)
                .build());
        // The rate is reported as 0 while paused so the position does not advance.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        state.position,
                        playing ? state.rate : 0f)
                .build());
        session.setActive(true);

        String action = playing ? "pause" : "play";
        // The button restarts this service with the opposite action and the item id, which
        // onStartCommand checks; the data URI carries the id as well.
        PendingIntent media = PendingIntent.getService(
                this,
                ID,
                new Intent(this, PlaybackService.class)
                        .setAction(action)
                        .putExtra("id", state.id)
                        .setData(Uri.parse("duoliao:playback/" + state.id)),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_stat_duoliao)
                .setContentTitle(state.title)
                .setContentText(state.artist)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.playback_pause : R.string.playback_play),
                        media)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
        // startForeground is called once per foreground period, which the first publish and each
        // return to playing begin. Later updates re-notify the same id.
        if (!foreground && (playing || !shown)) {
            // Example: a first publish while paused starts foreground, sets shown and is detached
            // just below; a later paused publish only re-notifies, and the next playing publish
            // starts foreground again.
            ServiceCompat.startForeground(
                    this,
                    ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            foreground = shown = true;
        } else {
            getSystemService(NotificationManager.class).notify(ID, notification);
        }
        // Paused, the service leaves the foreground and keeps its notification, which the user
        // can then swipe away.
        if (!playing && foreground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            foreground = false;
        }
        handler.removeCallbacks(expire);
        // Ten minutes after the last paused publish, expire runs stopPlayback.
        if (!playing) handler.postDelayed(expire, 10 * 60 * 1000L);
    }

    void finish() {
        // Clears current first so later callbacks to this instance are ignored.
        if (current == this) current = null;
        handler.removeCallbacks(expire);
        session.setActive(false);
        foreground = false;
        // Removes a foreground notification together with the foreground state; onDestroy
        // removes one that a pause detached.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent root) {
        // Swiping the app away ends playback the same way as the pause timeout.
        stopPlayback();
    }

    @Override
    public void onDestroy() {
        if (current == this) {
            // Destruction without finish still clears current and tells the owner to detach.
            current = null;
            if (ShellPlayback.owner != null) ShellPlayback.owner.detach();
        }
        handler.removeCallbacks(expire);
        getSystemService(NotificationManager.class).cancel(ID);
        // The session is released only here; finish just deactivates it.
        session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven by start intents only.
        return null;
    }
}
