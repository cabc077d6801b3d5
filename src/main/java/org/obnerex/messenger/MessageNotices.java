/*
 * Builds and updates one messaging-style notification per conversation from push data, tagged with
 * the conversation id under the fixed id 6000. show drops a push while ShellNotices reports the
 * conversation as viewed, when ReadNotices.seen matches its sequence, or when its notice id was
 * posted within two hours. Otherwise it appends the line to the style recovered from the active
 * notification, keeps the last seven lines, refreshes the conversation shortcut and posts. build
 * ties tap, reply and mark-read intents to the newest line's extras, which MessageActionReceiver
 * reads back; that receiver then calls clear or settle.
 */
package org.obnerex.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

final class MessageNotices {

    static final int ID = 6000;
    static final String CHANNEL = "messages";
    private static final int MAX_LINES = 7;

    private MessageNotices() {}

    /**
     * Returns the canonical UUID form, or null for null or malformed input, so only valid ids
     * reach tags, shortcut ids and intents.
     */
    private static String safeId(String value) {
        try {
            return UUID.fromString(value).toString();
        } catch (RuntimeException error) {
            return null;
        }
    }

    private static String text(String value, int max) {
        if (value == null) return "";
        value = value.trim();
        // Clips to max characters and appends an ellipsis, so a 600-character text becomes 500
        // characters plus …; null becomes empty.
        return value.length() > max ? value.substring(0, max) + "…" : value;
    }

    // Serialized so overlapping pushes cannot lose a line.
    static synchronized void show(Context context, Map<String, String> data) {
        String conversationId = safeId(data.get("conversationId"));
        if (conversationId == null) return;
        // Nothing to show while the conversation is already open.
        if (ShellNotices.isViewing(context, conversationId)) return;
        String noticeId = safeId(data.get("noticeId"));
        long sequence = ReadNotices.number(data.get("sequence"));
        // Without a notice id, duplicates are judged by sequence through ReadNotices.seen; with
        // one, by the notice id checks below.
        if (noticeId == null
                && ReadNotices.seen(context, data.get("recipientId"), conversationId, sequence)) {
            return;
        }

        // This preference file maps each notice id to its expiry time and also holds a ring of
        // 2048 slots plus a cursor used to evict old ids.
        SharedPreferences seen = context.getSharedPreferences("deliveredReactionIds", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A notice id delivered recently is not shown again.
        if (noticeId != null && seen.getLong(noticeId, 0) > now) return;

        IncomingCall.channels(context);
        boolean group = "1".equals(data.get("group"));
        String title = text(data.get("title"), 80);
        String sender = text(data.get("sender"), 80);
        String line = text(data.get("text"), 500);
        Bitmap peerAvatar = Avatars.load(context, data.get("avatar"));
        // The sender name, or the title when the sender is empty, serves as both display name and
        // key.
        Person person = new Person.Builder()
                .setName(sender.isEmpty() ? title : sender)
                .setIcon(Avatars.icon(peerAvatar))
                .setKey(sender.isEmpty() ? title : sender)
                .build();
        Person self = new Person.Builder().setName(context.getString(R.string.you)).build();
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        // Continue the conversation already on screen, if any.
        NotificationCompat.MessagingStyle style = null;
        // Matches on both id and tag; if several match, the last one wins. Without a match a fresh
        // style owned by the local user is started.
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (active.getId() == ID && conversationId.equals(active.getTag())) {
                style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                        active.getNotification());
            }
        }
        if (style == null) style = new NotificationCompat.MessagingStyle(self);
        // Group conversations show the title as the conversation title; one-to-one ones clear it.
        style.setConversationTitle(group ? title : null).setGroupConversation(group);

        if (noticeId != null) {
            // A notice id already among the visible lines is not added again, even after its
            // preference entry has expired.
            for (NotificationCompat.MessagingStyle.Message existing : style.getMessages()) {
                if (noticeId.equals(existing.getExtras().getString("duoliao.noticeId"))) return;
            }
        }

        NotificationCompat.MessagingStyle.Message message =
                new NotificationCompat.MessagingStyle.Message(line, System.currentTimeMillis(), person);
        if (noticeId != null) message.getExtras().putString("duoliao.noticeId", noticeId);
        // These extras travel with the line inside the notification, so the next push that
        // extracts the style, and build, can read them back.
        message.getExtras().putLong("duoliao.sequence", sequence);
        message.getExtras().putBoolean("duoliao.silent", "1".equals(data.get("silent")));
        message.getExtras().putString("duoliao.actor", data.get("recipientId"));
        message.getExtras().putString("duoliao.origin", safeId(data.get("messageId")));
        message.getExtras().putString("duoliao.at", data.get("messageSequence"));
        // After adding, the oldest lines are dropped until at most seven remain.
        style.addMessage(message);
        while (style.getMessages().size() > MAX_LINES) style.getMessages().remove(0);

        // Groups use their own chat avatar and a Person named after the title; one-to-one chats
        // reuse the sender's avatar and Person.
        Bitmap conversationAvatar = group ? Avatars.load(context, data.get("chatAvatar")) : peerAvatar;
        Person bubble = group ? new Person.Builder().setName(title)
                .setIcon(Avatars.icon(conversationAvatar)).build() : person;
        // Refresh the conversation shortcut on every arriving line.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, conversationId)
                .setShortLabel(title.isEmpty() ? sender : title)
                .setLongLived(true)
                .setPerson(bubble)
                .setIcon(conversationAvatar != null
                        ? Avatars.icon(conversationAvatar)
                        : IconCompat.createWithResource(context, R.mipmap.ic_launcher_round))
                .setIntent(new Intent(context, MainActivity.class)
                        .setAction(Intent.ACTION_VIEW).putExtra("conversationId", conversationId))
                .setCategories(Collections.singleton("org.obnerex.messenger.CONVERSATION"))
                .build();
        // The shortcut id equals the conversation id, which build passes to setShortcutId.
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut);

        // Posting with the conversation id as tag and the fixed ID replaces this conversation's
        // previous notification instead of adding another; an unparsable badge becomes 0 and sets
        // no number.
        manager.notify(conversationId, ID, build(context, conversationId, data.get("sequence"),
                data.get("messageId"), data.get("messageSequence"), style, conversationAvatar,
                parse(data.get("badge"))));
        if (noticeId != null) {
            // The slot at the cursor is reused, and the notice id stored there before is removed
            // from the map, so at most 2048 ids are kept. Example: cursor 2047 writes slot-2047
            // and wraps to 0. Each new id expires two hours from now, and commit writes
            // synchronously while the lock is held.
            int cursor = seen.getInt("cursor", 0);
            String slot = "slot-" + cursor;
            SharedPreferences.Editor edit = seen.edit();
            String expired = seen.getString(slot, null);
            if (expired != null) edit.remove(expired);
            edit.putLong(noticeId, now + 2L * 3_600_000L).putString(slot, noticeId)
                    .putInt("cursor", (cursor + 1) % 2048).commit();
        }
    }

    static PendingIntent tap(Context context, String conversationId,
                             String messageId, String messageSequence) {
        // The action embeds the conversation id, so intents for different conversations never
        // compare equal and cannot overwrite each other's extras even when their hashCode request
        // codes collide. messageId becomes null unless it is a UUID.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction("org.obnerex.messenger.OPEN." + conversationId)
                .putExtra("conversationId", conversationId)
                .putExtra("messageId", safeId(messageId))
                .putExtra("messageSequence", messageSequence)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of this conversation's earlier tap intent with
        // the newest message.
        return PendingIntent.getActivity(context, conversationId.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Builds the conversation notification from the given style.
    static Notification build(Context context, String conversationId, String sequence,
                              String messageId, String messageSequence, NotificationCompat.MessagingStyle style,
                              Bitmap avatar, int badge) {
        // Reply and read share this request code but differ in action, so they stay separate
        // PendingIntents, each updated in place for its conversation.
        int request = conversationId.hashCode();
        PendingIntent open = tap(context, conversationId, messageId, messageSequence);
        // Reply and read act on the newest line's actor and time.
        NotificationCompat.MessagingStyle.Message latest =
                style.getMessages().get(style.getMessages().size() - 1);
        String actor = latest.getExtras().getString("duoliao.actor");
        // throughTime is the newest line's timestamp, which show set when it added the line.
        long through = latest.getTimestamp();
        // The reply intent must be mutable so the system can add the RemoteInput text that the
        // receiver reads under KEY_TEXT.
        PendingIntent reply = PendingIntent.getBroadcast(context, request,
                new Intent(context, MessageActionReceiver.class)
                        .setAction(MessageActionReceiver.ACTION_REPLY)
                        .putExtra("conversationId", conversationId)
                        .putExtra("sequence", sequence).putExtra("actor", actor)
                        .putExtra("throughTime", through),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        PendingIntent read = PendingIntent.getBroadcast(context, request,
                new Intent(context, MessageActionReceiver.class)
                        .setAction(MessageActionReceiver.ACTION_READ)
                        .putExtra("conversationId", conversationId)
                        .putExtra("sequence", sequence).putExtra("actor", actor)
                        .putExtra("throughTime", through),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteInput input = new RemoteInput.Builder(MessageActionReceiver.KEY_TEXT)
                .setLabel(context.getString(R.string.reply_hint)).build();
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send, context.getString(R.string.reply), reply)
                .addRemoteInput(input).setAllowGeneratedReplies(true)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY).build();
        // Mark-read runs without opening any screen.
        NotificationCompat.Action readAction = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_view, context.getString(R.string.mark_read), read)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .setShowsUserInterface(false).build();
        // setOnlyAlertOnce(false) lets each new line alert again, unless the newest line was
        // flagged silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_duoliao).setColor(0xFF2B6BFF).setStyle(style)
                .setContentIntent(open).setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setOnlyAlertOnce(false)
                .addAction(replyAction).addAction(readAction)
                .setGroup("messages-" + conversationId).setShortcutId(conversationId)
                .setSilent(latest.getExtras().getBoolean("duoliao.silent"));
        if (avatar != null) builder.setLargeIcon(avatar);
        if (badge > 0) builder.setNumber(badge);
        return builder.build();
    }

    static void clear(Context context, String conversationId) {
        String id = safeId(conversationId);
        // Ids that are not UUIDs are ignored instead of being used as a tag.
        if (id != null) context.getSystemService(NotificationManager.class).cancel(id, ID);
    }

    // Re-posts the active notification without alerting again.
    static void settle(Context context, String conversationId) {
        // Touches only this conversation's notification, found by tag and ID; when none is active
        // nothing is posted.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (active.getId() == ID && conversationId.equals(active.getTag())) {
                manager.notify(conversationId, ID,
                        Notification.Builder.recoverBuilder(context, active.getNotification())
                                .setOnlyAlertOnce(true).build());
            }
        }
    }

    private static int parse(String value) {
        // Null or non-numeric badges become 0, which build ignores.
        try { return Integer.parseInt(value); } catch (RuntimeException error) { return 0; }
    }
}
