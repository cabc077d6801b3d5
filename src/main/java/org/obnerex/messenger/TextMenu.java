package org.obnerex.messenger;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Lets the page turn the native text-selection menu off and on.
@CapacitorPlugin(name = "TextMenu")
public class TextMenu extends Plugin {

    /**
     * On by default. It is volatile because readers may run on other threads.
     */
    static volatile boolean nativeMenu = true;

    @PluginMethod
    public void set(PluginCall call) {
        // A call without "native" turns the menu back on.
        nativeMenu = call.getBoolean("native", true);
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Restore the default when the page goes away.
        nativeMenu = true;
    }
}
