/*
 * Lets the web layer switch between a portrait lock and user-controlled rotation, and hides the
 * system bars only while rotation is enabled and the screen is landscape. The plugin method
 * applies the setting on the UI thread. Configuration changes reapply the bar rule, reading
 * whether rotation is enabled back from the activity's requested orientation rather than from
 * stored state.
 */
package org.obnerex.messenger;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MediaRotation")
public class MediaRotation extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        // Orientation and window inset changes are made on the UI thread, and the call resolves
        // only after they are applied. A missing or null enabled flag counts as false.
        getActivity().runOnUiThread(() -> {
            apply(getActivity(), Boolean.TRUE.equals(call.getBoolean("enabled")));
            call.resolve();
        });
    }

    static void apply(Activity activity, boolean enabled) {
        int orientation = enabled
                ? ActivityInfo.SCREEN_ORIENTATION_USER
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Skips setRequestedOrientation when the value already matches, so repeated calls with the
        // same flag change nothing.
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation);
        }
        updateBars(activity, enabled && activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void handleOnConfigurationChanged(Configuration newConfig) {
        // SCREEN_ORIENTATION_USER is set only by apply with enabled true, so here it stands in for
        // the enabled flag.
        updateBars(getActivity(), getActivity().getRequestedOrientation()
                == ActivityInfo.SCREEN_ORIENTATION_USER
                && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private static void updateBars(Activity activity, boolean immersive) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView());
        if (immersive) {
            // With this behavior, swiping at an edge shows the bars briefly without leaving
            // immersive mode.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }
}
