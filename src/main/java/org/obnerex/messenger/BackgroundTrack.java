package org.obnerex.messenger;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;

import java.net.URL;

final class BackgroundTrack {
    private final ShellPlayback owner;
    private final float rate;
    private final HandlerThread thread = new HandlerThread("Duoliao playback");
    private final Handler worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager audio;
    private final AttachmentStream stream;
    private final MediaPlayer player;
    private volatile boolean closed;
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change < 0) main.post(() -> {
            if (!closed) ownerPause();
        });
    };
    private boolean prepared;
    private boolean desired;
    private long position;

    BackgroundTrack(ShellPlayback owner, URL url, String scope) {
        this.owner = owner;
        position = owner.estimatedPosition();
        desired = owner.playing;
        rate = owner.rate;
        audio = (AudioManager) owner.getContext().getSystemService(Context.AUDIO_SERVICE);
        thread.start();
        worker = new Handler(thread.getLooper());
        stream = AttachmentStream.of(owner.getContext(), scope, url);
        player = new MediaPlayer();
    }

    private void ownerPause() {
        owner.backgroundAction("pause", 0);
    }

    void start() {
        try {
            player.setWakeMode(owner.getContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setOnPreparedListener(mp -> {
                if (closed) return;
                prepared = true;
                seek(position);
                if (!closed) apply();
            });
            player.setOnCompletionListener(mp -> {
                if (!closed) owner.backgroundEnded(this);
            });
            player.setOnErrorListener((mp, w, e) -> {
                if (!closed) owner.backgroundFailed(this);
                return true;
            });
            worker.post(() -> {
                try {
                    player.setDataSource(stream);
                    main.post(() -> {
                        if (closed) return;
                        try {
                            player.prepareAsync();
                        } catch (RuntimeException e) {
                            owner.backgroundFailed(this);
                        }
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        if (!closed) owner.backgroundFailed(this);
                    });
                }
            });
        } catch (RuntimeException e) {
            owner.backgroundFailed(this);
        }
    }

    void seek(long ms) {
        position = Math.min(owner.duration, Math.max(0, ms));
        if (prepared) try {
            player.seekTo((int) Math.min(Integer.MAX_VALUE, position));
        } catch (IllegalStateException e) {
            owner.backgroundFailed(this);
        }
    }

    // Falls back to the last known position when the player cannot report one.
    long position() {
        if (prepared && !closed) try {
            position = player.getCurrentPosition();
        } catch (IllegalStateException ignored) {
        }
        return position;
    }

    void playing(boolean value) {
        desired = value;
        if (prepared) apply();
    }

    private void apply() {
        try {
            if (desired) {
                if (audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    ownerPause();
                    return;
                }
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
                player.start();
            } else if (player.isPlaying()) player.pause();
            owner.backgroundState(position(), desired);
        } catch (RuntimeException e) {
            owner.backgroundFailed(this);
        }
    }

    void close() {
        if (closed) return;
        closed = true;
        try {
            if (prepared && player.isPlaying()) player.pause();
        } catch (IllegalStateException ignored) {
        }
        try {
            audio.abandonAudioFocus(focus);
        } catch (RuntimeException ignored) {
        } finally {
            worker.post(() -> {
                try {
                    player.release();   // kept off the main thread
                } catch (RuntimeException ignored) {
                    // A failed release still owes the stream shutdown below.
                } finally {
                    try {
                        stream.close();
                    } finally {
                        thread.quitSafely();
                    }
                }
            });
        }
    }
}
