/*
 * Keeps, in the "noticeReads" preferences, the highest read sequence for each user and channel
 * pair, and removes covered messages from that channel's visible message notification. apply
 * raises the stored mark and then filters the posted MessagingStyle through remove. seen checks a
 * sequence against the mark, and opened strips notice entries and entries with no actor. Mark
 * writes and notification edits hold the MessageNotices class monitor.
 */
package org.obnerex.messenger;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/** Durable read register for message notifications. */
final class ReadNotices {
	/**
	 * Size of the key ring: entries slot0 to slot511 name the stored keys, so the 513th distinct
	 * key evicts the oldest.
	 */
	private static final int SLOTS = 512;
	private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

	private ReadNotices() {
	}

	/**
	 * Tasks run one at a time on one background thread, in submission order.
	 */
	static void later(final Runnable task) {
		QUEUE.execute(task);
	}

	/**
	 * Null or non-numeric text gives 0, which seen and apply treat as having no sequence.
	 */
	static long number(final String value) {
		try {
			return Long.parseLong(value);
		} catch (RuntimeException ignored) {
			return 0;
		}
	}

	/**
	 * The key is built only if both ids parse as UUIDs, in canonical lowercase form, so inputs in
	 * different case share one entry. Anything else, null included, gives null.
	 */
	private static String key(final String user, final String channel) {
		try {
			return UUID.fromString(user) + "/" + UUID.fromString(channel);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * True only for a positive sequence at or below the stored mark. A pair that was never stored
	 * reads as 0, so it is never seen.
	 */
	static boolean seen(final Context context, final String user, final String channel,
						final long sequence) {
		final String key = key(user, channel);
		return key != null && sequence > 0
			&& sequence <= context.getSharedPreferences("noticeReads", Context.MODE_PRIVATE)
				.getLong(key, 0);
	}

	static void apply(final Context context, final String user, final String channel,
					  final long sequence) {
		apply(context, user, channel, sequence, 0);
	}

	static void apply(final Context context, final String user, final String channel,
					  final long sequence, final long before) {
		synchronized (MessageNotices.class) {
			final var key = key(user, channel);
			if (key == null || sequence <= 0)
				return;
			final var data = context.getSharedPreferences("noticeReads", Context.MODE_PRIVATE);
			// The mark only moves forward. With 9 stored, sequence 7 writes nothing, but the
			// removal below still runs.
			if (sequence > data.getLong(key, 0)) {
				final var edit = data.edit();
				if (data.contains(key))
					edit.putLong(key, sequence).apply();
				else {
					// A new key takes the slot under the cursor and drops the key that slot held.
					// The cursor then advances, so 511 becomes 0.
					final int slot = data.getInt("cursor", 0);
					final var name = "slot" + slot;
					final var old = data.getString(name, null);
					if (old != null)
						edit.remove(old);
					edit.putString(name, key).putLong(key, sequence).putInt("cursor",
						(slot + 1) % SLOTS).apply();
				}
			}
			// Notice entries are removed only when before is positive and they were posted no
			// later than it. Other entries from this user are removed when their sequence is 1
			// through sequence. The two-argument apply passes before as 0, so it never removes
			// notice entries.
			remove(context, channel, message -> {
				final var extras = message.getExtras();
				final var number = extras.getLong("duoliao.sequence", 0);
				return user.equals(extras.getString("duoliao.actor")) && (
					extras.containsKey("duoliao.noticeId")
						? before > 0 && message.getTimestamp() <= before
						: number > 0 && number <= sequence);
			});
		}
	}

	static void opened(final Context context, final String channel) {
		synchronized (MessageNotices.class) {
			remove(context, channel, message -> message.getExtras().containsKey("duoliao.noticeId")
				|| message.getExtras().getString("duoliao.actor") == null);
		}
	}

	private static void remove(final Context context, final String channel,
							   final Predicate<NotificationCompat.MessagingStyle.Message>
								   remove) {
		final var manager = context.getSystemService(NotificationManager.class);
		for (final var visible : manager.getActiveNotifications()) {
			if (visible.getId() != MessageNotices.ID || !channel.equals(visible.getTag()))
				continue;
			final var style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
				visible.getNotification());
			// removeIf returns false when nothing matched, which leaves that notification as
			// posted.
			if (style == null || !style.getMessages().removeIf(remove))
				continue;
			if (style.getMessages().isEmpty())
				manager.cancel(channel, MessageNotices.ID);
			else {
				// The tap intent follows the newest remaining message, and setOnlyAlertOnce keeps
				// the repost from alerting again.
				final var last = style.getMessages().get(style.getMessages().size() - 1)
					.getExtras();
				manager.notify(channel, MessageNotices.ID,
					new NotificationCompat.Builder(context, visible.getNotification())
						.setContentIntent(MessageNotices.tap(context, channel,
							last.getString("duoliao.origin"), last.getString("duoliao.at")))
						.setStyle(style).setOnlyAlertOnce(true)
						.setNumber(style.getMessages().size()).build());
			}
		}
	}
}
