package org.obnerex.messenger;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ShellNotices")
public class ShellNotices extends Plugin {

    /**
     * Conversation id last reported by the page, or null. It is volatile because isViewing may
     * read it off the plugin thread.
     */
    static volatile String open;

    static boolean isViewing(Context context, String conversationId) {
        PowerManager power = context.getSystemService(PowerManager.class);
        KeyguardManager keys = context.getSystemService(KeyguardManager.class);
        // Viewing needs the activity visible and focused, this conversation open, and the screen on and
        // unlocked.
        return (
            MainActivity.visible &&
            MainActivity.windowFocused &&
            conversationId.equals(open) &&
            power != null &&
            power.isInteractive() &&
            keys != null &&
            !keys.isKeyguardLocked()
        );
    }

    // Tells the page whether the given conversation is currently being viewed.
    @PluginMethod
    public void viewing(PluginCall call) {
        String conversationId = call.getString("conversationId");
        JSObject found = new JSObject();
        // A call without a conversation id answers visible false rather than failing.
        found.put("visible", conversationId != null && isViewing(getContext(), conversationId));
        call.resolve(found);
    }

    // Records the open conversation and, when it is being viewed, clears its notifications.
    @PluginMethod
    public void focus(PluginCall call) {
        String conversationId = call.getString("conversationId");
        // This is stored even when null, so a focus call without an id clears the open
        // conversation.
        open = conversationId;
        if (conversationId != null && isViewing(getContext(), conversationId)) {
            Context context = getContext();
            // The context is captured here so the deferred work does not call back into the
            // plugin.
            ReadNotices.later(() -> ReadNotices.opened(context, conversationId));
        }
        call.resolve();
    }

    // Applies the given read cursors to every message notification still shown for those rooms.
    @PluginMethod
    public void syncReads(PluginCall call) {
        JSObject cursors = call.getObject("reads");
        String actor = call.getString("actor");
        Context context = getContext();
        if (cursors != null) {
            ReadNotices.later(() -> {
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                for (StatusBarNotification posted : manager.getActiveNotifications()) {
                    String room = posted.getTag();
                    // Only notifications with id 6000, tagged with a room that has a cursor, are
                    // touched. A cursor that is not a number reads as 0.
                    if (posted.getId() != MessageNotices.ID || room == null || !cursors.has(room)) continue;
                    ReadNotices.apply(context, actor, room, cursors.optLong(room, 0L));
                }
            });
        }
        call.resolve();
    }

    // Applies a read up to the given sequence for one room of one actor.
    @PluginMethod
    public void read(PluginCall call) {
        String actor = call.getString("actor");
        String room = call.getString("room");
        // The sequence arrives as a string and is converted by ReadNotices.number.
        long sequence = ReadNotices.number(call.getString("sequence"));
        Context context = getContext();
        ReadNotices.later(() -> ReadNotices.apply(context, actor, room, sequence));
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        open = null;
    }
}
