/*
 * Keeps the state of one page-driven media track (ids, labels, timing) and mirrors it to
 * PlaybackService while answering that service's media controls. The page calls update on each
 * change; the state is either published to the running service or, on the first playing update,
 * used to start it, and the starting flag holds until connected() clears it. When the activity
 * pauses, takeOver hands playback to a hidden BackgroundTrack streamed from the attachment and
 * tells the page to suspend; on resume the track's position goes back to the page. The static
 * owner marks the instance that holds the track, and clear, finish and destroy end it.
 */
package org.obnerex.messenger;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URL;
import java.util.UUID;

@CapacitorPlugin(name = "ShellPlayback")
public class ShellPlayback extends Plugin {

    /**
     * The instance that last accepted an update; takeOver, clear and destroy act only when it is
     * this one, and detach resets it to null.
     */
    static ShellPlayback owner;

    String id;
    private String attachment;
    String title;
    String artist;
    /**
     * Both in milliseconds, converted from the page's seconds in update; position is the value at
     * the time stored in updated.
     */
    long duration, position;
    float rate;
    boolean playing;
    private boolean starting;
    /**
     * elapsedRealtime when position was last set, the base for estimatedPosition.
     */
    private long updated;
    private BackgroundTrack background;

    /**
     * Extrapolates from the last report: position 10000, playing, 2000 ms since updated and rate
     * 1.5 give 10000 + 3000 = 13000, capped at duration; when paused it returns position
     * unchanged.
     */
    long estimatedPosition() {
        return Math.min(duration, position + (playing ? (long) ((SystemClock.elapsedRealtime() - updated) * rate) : 0));
    }

    // Only the configured https origin, loaded in the top frame, may drive playback.
    private boolean trusted() {
        // Needs both the page URL and the configured server URL; if either is null the answer is
        // false.
        String current = getBridge().getWebView().getUrl();
        String served = getBridge().getConfig().getServerUrl();
        if (current == null || served == null) return false;
        Uri page = Uri.parse(current);
        Uri origin = Uri.parse(served);
        // The page must use https and match the server URL's encoded authority, so host and port
        // must both be equal.
        return "https".equals(page.getScheme()) && page.getEncodedAuthority() != null && page.getEncodedAuthority().equals(origin.getEncodedAuthority());
    }

    /**
     * Keeps at most the first 180 characters; the value must not be null, hence the "" defaults in
     * update.
     */
    private static String label(String value) {
        return value.substring(0, Math.min(value.length(), 180));
    }

    @PluginMethod
    public void update(PluginCall call) {
        // All of update's checks and assignments run on the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                if (!trusted()) {
                    call.reject("origin");
                    return;
                }
                // The id must be a valid UUID before it can become the owner's.
                String nextId = UUID.fromString(call.getString("id")).toString();
                boolean isPlaying = call.getBoolean("playing", false);
                // A paused update for a track this plugin does not hold is ignored.
                if (!isPlaying && !nextId.equals(id)) {
                    call.resolve();
                    return;
                }
                // While the hidden track plays, updates for the same id are ignored; a different id
                // replaces it.
                if (background != null && nextId.equals(id)) {
                    call.resolve();
                    return;
                }
                // The attachment is parsed before the hidden track is released or any field is
                // assigned, so a bad value leaves the held track playing and its fields unchanged.
                String nextAttachment = UUID.fromString(call.getString("attachment")).toString();
                releaseBackground();
                id = nextId;
                attachment = nextAttachment;
                owner = this;
                playing = isPlaying;
                updated = SystemClock.elapsedRealtime();
                title = label(call.getString("title", ""));
                artist = label(call.getString("artist", ""));
                // Seconds to milliseconds, rounded: 3.5 becomes 3500; negative values become 0.
                duration = Math.max(0, Math.round(call.getDouble("duration", 0.0) * 1000));
                // Clamped into 0..duration: a position of 5.0 with a duration of 3.0 stores 3000.
                position = Math.max(0, Math.min(duration, Math.round(call.getDouble("position", 0.0) * 1000)));
                rate = call.getDouble("rate", 1.0).floatValue();
                // starting stops a second start request while a started service has not yet
                // reported through connected().
                if (PlaybackService.current != null) PlaybackService.current.publish(this);
                else if (isPlaying && !starting) {
                    // Only playback starts the foreground service.
                    ContextCompat.startForegroundService(getContext(), new Intent(getContext(), PlaybackService.class));
                    starting = true;
                }
                // A playing update that arrives while the activity is hidden hands over at once,
                // since handleOnPause has already passed.
                if (!MainActivity.visible && playing && background == null) takeOver();
                call.resolve();
            } catch (RuntimeException error) {
                call.reject("unavailable");
            }
        });
    }

    /**
     * With starting false, a later playing update can request the service again if none is
     * current.
     */
    void connected() {
        starting = false;
    }

    /**
     * at is in milliseconds. While the hidden track exists, play, pause and seekto go to it; every
     * other action, and all actions without it, go to the page.
     */
    void control(String action, long at) {
        if (id == null || !trusted()) return;
        if (background != null && ("play".equals(action) || "pause".equals(action) || "seekto".equals(action))) {
            backgroundAction(action, at);
            return;
        }
        send(action, at);
    }

    private void send(String action, long at) {
        JSObject event = new JSObject();
        event.put("id", id);
        event.put("action", action);
        // Milliseconds to seconds for the page: 12500 is sent as 12.5.
        event.put("position", at / 1000.0);
        notifyListeners("control", event);
    }

    private void takeOver() {
        // Acts only for the owner with a track, no hidden track yet, and a page that passes
        // trusted().
        if (owner != this || id == null || background != null || !trusted()) return;
        try {
            // If origin is null the string starts with "null/", which new URL rejects, so the
            // catch below handles it.
            URL url = new URL(SiteRequest.origin(getContext()) + "/api/messenger/attachments/" + attachment + "?rev=2");
            background = new BackgroundTrack(this, url, attachment);
            // The page is told to suspend before the hidden track starts.
            send("suspend", 0);
            background.start();
        } catch (Exception error) {
            // The hidden track could not start: fall back to a paused state.
            releaseBackground();
            backgroundState(position, false);
        }
    }

    private void releaseBackground() {
        BackgroundTrack current = background;
        // The field is cleared before close, so a failure or end reported by the closing track
        // fails the source check and does nothing.
        background = null;
        if (current != null) current.close();
    }

    void backgroundAction(String action, long at) {
        if (background == null) return;
        if ("seekto".equals(action)) {
            // The seek is followed by publishing the target position with the current playing
            // flag.
            background.seek(at);
            // A failed seek may have released the track.
            if (background != null) backgroundState(at, playing);
            return;
        }
        boolean resume = "play".equals(action);
        // The track's own position is published before it is toggled, so the service shows where
        // playback stood.
        backgroundState(background.position(), resume);
        background.playing(resume);
    }

    void backgroundState(long at, boolean state) {
        // Resets the base of estimatedPosition along with the new state.
        updated = SystemClock.elapsedRealtime();
        position = at;
        playing = state;
        if (PlaybackService.current != null) PlaybackService.current.publish(this);
    }

    void backgroundFailed(BackgroundTrack source) {
        // Reports from a replaced or released track are ignored.
        if (background != source) return;
        backgroundState(position, false);
        releaseBackground();
        send("error", 0);
    }

    void backgroundEnded(BackgroundTrack source) {
        if (background != source) return;
        // The position jumps to the end and the page receives ended with the duration in seconds.
        backgroundState(duration, false);
        releaseBackground();
        send("ended", duration);
    }

    @Override
    protected void handleOnPause() {
        // Hands playback to the hidden track, subject to every check in takeOver.
        takeOver();
    }

    @Override
    protected void handleOnResume() {
        BackgroundTrack handed = background;
        if (handed == null) return;
        // The position is read before release, so the page resumes or holds where the hidden track
        // stopped.
        long at = handed.position();
        boolean resume = playing;
        releaseBackground();
        backgroundState(at, resume);
        send(resume ? "resume" : "hold", at);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // A clear for another id, or from an instance that is not the owner, only resolves.
            if (owner == this && id != null && id.equals(call.getString("id"))) finish();
            call.resolve();
        });
    }

    void detach() {
        // The page is told to suspend only if a track was held; the title, timing and other fields
        // are left as they were.
        if (id != null) send("suspend", 0);
        releaseBackground();
        id = null;
        owner = null;
        starting = false;
    }

    void finish() {
        detach();
        // Stops the service through its current instance when there is one, otherwise by asking
        // the system to stop it.
        if (PlaybackService.current != null) PlaybackService.current.finish();
        else getContext().stopService(new Intent(getContext(), PlaybackService.class));
    }

    @Override
    protected void handleOnDestroy() {
        // Ownership ends with the plugin: stop playback and the service.
        if (owner == this) finish();
    }
}
