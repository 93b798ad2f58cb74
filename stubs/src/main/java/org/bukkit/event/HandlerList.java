// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

/**
 * Bukkit keeps the registered handlers of each event type in a HandlerList; the stand-in keeps
 * them all in the {@link org.bukkit.plugin.PluginManager}.
 */
public class HandlerList {

    /** Unregisters every handler of the listener, of every event type. */
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterEvents(listener);
    }
}
