// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.event;

/** Marker for classes holding {@link EventHandler} methods. */
public interface Listener {
}
