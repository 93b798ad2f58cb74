// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.event;

/** Base of everything the plugin manager delivers to {@link EventHandler} methods. */
public abstract class Event {
}
