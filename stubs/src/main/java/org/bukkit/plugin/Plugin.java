// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.plugin;

/**
 * A plugin, known to the {@link PluginManager} by its name. The server calls {@link #onLoad()}
 * once it has loaded the plugin, then {@link #onEnable()} and {@link #onDisable()} through the
 * plugin manager.
 */
public interface Plugin {

    String getName();

    default void onLoad() {
    }

    default void onEnable() {
    }

    default void onDisable() {
    }
}
