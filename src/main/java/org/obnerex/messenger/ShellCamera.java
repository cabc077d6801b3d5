package org.obnerex.messenger;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The annotation alone registers this class under the name ShellCamera.
 */
@CapacitorPlugin(name = "ShellCamera")
public class ShellCamera extends Plugin {
    // No native methods; the plugin is only registered under its name.
}
