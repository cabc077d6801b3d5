/*
 * Handles the reply and mark-as-read buttons of message notifications. onReceive validates the
 * intent on the calling thread, then posts to the site on a background thread kept alive by
 * goAsync. A reply sends the typed text and then marks the conversation read through the given
 * sequence. On success the notification is passed to ReadNotices.apply when an actor extra is
 * present and cancelled otherwise. On failure it is re-posted without alerting and a toast is
 * shown.
 */
package org.obnerex.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.RemoteInput;

import java.util.UUID;

import org.json.JSONObject;

public class MessageActionReceiver extends BroadcastReceiver {

    static final String ACTION_REPLY = "org.obnerex.messenger.REPLY";
    static final String ACTION_READ = "org.obnerex.messenger.READ";
    static final String KEY_TEXT = "text";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!ACTION_REPLY.equals(action) && !ACTION_READ.equals(action)) return;

        final String conversationId;
        try {
            // A missing or non-UUID id ends processing; parsing also puts the id in canonical form
            // before it goes into request paths.
            conversationId = UUID.fromString(intent.getStringExtra("conversationId")).toString();
        } catch (RuntimeException error) {
            return;
        }
        // A missing or unparsable sequence stays -1, which skips the read request below.
        long parsedSequence = -1L;
        try {
            parsedSequence = Long.parseLong(intent.getStringExtra("sequence"));
        } catch (RuntimeException ignored) {}
        final long sequence = parsedSequence;
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence typed = results == null ? null : results.getCharSequence(KEY_TEXT);
        final String reply = typed == null ? "" : typed.toString().trim();
        // A reply with blank text does nothing at all; for the read action the text is ignored.
        if (ACTION_REPLY.equals(action) && reply.isEmpty()) return;

        // goAsync keeps the broadcast alive after onReceive returns while network work runs; the
        // finally block finishes it on every path.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                boolean sent = true;
                if (ACTION_REPLY.equals(action)) {
                    JSONObject body = new JSONObject();
                    // Each attempt sends a new random clientKey alongside the trimmed text.
                    body.put("clientKey", UUID.randomUUID().toString());
                    body.put("body", reply);
                    int status = SiteRequest.post(context,
                            "/api/messenger/conversations/" + conversationId + "/messages",
                            body.toString());
                    sent = status == 200 || status == 201;
                }
                // After a successful reply the conversation is also marked read, but that
                // request's status decides the outcome only for the read action; a read with no
                // valid sequence sends nothing and counts as success.
                if (sent && sequence >= 0) {
                    int marked = SiteRequest.post(context,
                            "/api/messenger/conversations/" + conversationId + "/read",
                            "{\"sequence\":" + sequence + "}");
                    if (ACTION_READ.equals(action)) {
                        sent = marked >= 200 && marked < 300;
                    }
                }
                String actor = intent.getStringExtra("actor");
                if (sent && actor != null) {
                    ReadNotices.apply(context, actor, conversationId, sequence,
                            intent.getLongExtra("throughTime", 0));
                } else if (sent) {
                    MessageNotices.clear(context, conversationId);
                } else {
                    fail(context, conversationId);
                }
            } catch (Exception error) {
                fail(context, conversationId);
            } finally {
                pending.finish();
            }
        }, "duoliao-message-action").start();
    }

    private static void fail(Context context, String conversationId) {
        MessageNotices.settle(context, conversationId);
        // Runs on the worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper())
                .post(() -> Toast.makeText(context, R.string.not_sent, Toast.LENGTH_SHORT).show());
    }
}
