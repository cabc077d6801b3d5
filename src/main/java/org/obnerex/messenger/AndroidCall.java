package org.obnerex.messenger;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;
import java.util.UUID;

@CapacitorPlugin(name = "AndroidCall")
public class AndroidCall extends Plugin {
    // The instance that started the current call; weak so a destroyed plugin is not kept alive.
    private static WeakReference<AndroidCall> owner = new WeakReference<>(null);
    private String active;

    private boolean trusted() {
        String page = getBridge().getWebView().getUrl();
        String server = getBridge().getConfig().getServerUrl();
        if (page == null || server == null) return false;
        Uri pageUri = Uri.parse(page);
        Uri serverUri = Uri.parse(server);
        return "https".equals(pageUri.getScheme()) && serverUri.getEncodedAuthority().equals(pageUri.getEncodedAuthority());
    }

    static boolean pulse(String id) {
        AndroidCall plugin = owner.get();
        if (plugin == null || !id.equals(plugin.active) || !plugin.trusted()) return false;
        JSObject info = new JSObject();
        info.put("id", id);
        plugin.notifyListeners("pulse", info);
        return true;
    }

    static void deliver(Bridge bridge, String action, String id, String conversationId) {
        deliver(bridge, action, id, conversationId, null, null);
    }

    static void deliver(Bridge bridge, String action, String id, String conversationId, String messageId, String messageSequence) {
        if (bridge == null) return;
        PluginHandle handle = bridge.getPlugin("AndroidCall");
        if (handle == null) return;
        JSObject info = new JSObject();
        info.put("action", action);
        if (id != null) info.put("callId", id);
        if (conversationId != null) info.put("conversationId", conversationId);
        if (messageId != null && messageSequence != null) {
            info.put("messageId", messageId);
            info.put("messageSequence", messageSequence);
        }
        ((AndroidCall) handle.getInstance()).notifyListeners("action", info, true);
    }

    static boolean inCall() {
        AndroidCall plugin = owner.get();
        return plugin != null && plugin.active != null;
    }

    static void hangup(String id) {
        AndroidCall plugin = owner.get();
        if (plugin != null && id.equals(plugin.active)) deliver(plugin.getBridge(), "hangup", id, null);
    }

    @PluginMethod
    public void start(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                if (!trusted()) {
                    call.reject("origin");
                    return;
                }
                String id = UUID.fromString(call.getString("id")).toString();
                String name = call.getString("name", "");
                Intent intent = new Intent(getContext(), ConversationService.class)
                        .putExtra("id", id)
                        .putExtra("video", call.getBoolean("video", false))
                        .putExtra("name", name.length() > 80 ? name.substring(0, 80) : name)
                        .putExtra("avatar", call.getString("avatar", ""));
                ContextCompat.startForegroundService(getContext(), intent);
                getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                active = id;
                owner = new WeakReference<>(AndroidCall.this);
                call.resolve();
            } catch (RuntimeException unavailable) {
                call.reject("unavailable");
            }
        });
    }

    @PluginMethod
    public void ack(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (trusted() && active != null && active.equals(call.getString("id")) && ConversationService.current != null) {
                ConversationService.current.acknowledged(active);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (active != null && active.equals(call.getString("id"))) finish();
            call.resolve();
        });
    }

    private void finish() {
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        active = null;
        getContext().stopService(new Intent(getContext(), ConversationService.class));
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).overLock(false);
    }

    @PluginMethod
    public void idle(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (active == null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).overLock(false);
            }
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        if (owner.get() == this) finish();
    }
}
