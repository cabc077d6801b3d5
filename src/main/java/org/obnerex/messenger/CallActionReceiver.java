package org.obnerex.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CallActionReceiver extends BroadcastReceiver {
    // Call ids declined from the notification, with the time of the decline.
    private static final Map<String, Long> DECLINED = new ConcurrentHashMap<>();

    static boolean declined(String id) {
        Long at = DECLINED.get(id);
        return at != null && System.currentTimeMillis() - at < 120_000L;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!IncomingCall.ACTION_DECLINE.equals(intent.getAction())) return;
        String id;
        try {
            id = UUID.fromString(intent.getStringExtra("callId")).toString();
        } catch (RuntimeException missing) {
            return;
        }
        DECLINED.put(id, System.currentTimeMillis());
        IncomingCall.cancel(context, id);
        PendingResult held = goAsync();
        new Thread(() -> {
            try {
                decline(context, id);
            } finally {
                held.finish();
            }
        }, "duoliao-decline").start();
    }

    private static void decline(Context context, String id) {
        int code = SiteRequest.post(context, "/api/calls/" + id + "/end", "{}");
        if (code >= 400 && code != 404) Log.w("Duoliao", "decline refused: " + code);
    }
}
