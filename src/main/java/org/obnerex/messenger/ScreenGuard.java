/*
 * Lets the web page turn FLAG_SECURE on or off for the activity's window, which blocks screenshots
 * and hides content in recent-app previews; the change is posted to the UI thread.
 */
package org.obnerex.messenger;

import android.app.Activity;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScreenGuard")
public class ScreenGuard extends Plugin {

    private void apply(boolean hidden) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (hidden) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        });
    }

    @PluginMethod
    public void set(PluginCall call) {
        // A missing "on" value turns protection off, and the call resolves before the flag
        // changes.
        apply(Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the flag when the plugin is destroyed.
        apply(false);
    }
}
