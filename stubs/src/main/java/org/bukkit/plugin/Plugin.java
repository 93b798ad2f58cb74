// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.plugin;

/** A plugin, known to the {@link PluginManager} by its name. */
public interface Plugin {

    String getName();
}
