// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.event;

/** Handler order, first to last. MONITOR handlers run last and should only observe. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
