// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.plugin;

import java.util.Optional;

/**
 * The plugins loaded on the proxy, by id.
 */
public interface PluginManager {
    boolean isLoaded(String id);

    Optional<PluginContainer> getPlugin(String id);
}
