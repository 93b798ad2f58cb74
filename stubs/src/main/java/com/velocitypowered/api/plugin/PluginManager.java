// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.plugin;

import java.util.Optional;

/**
 * The plugins loaded on the proxy, by id.
 */
public interface PluginManager {
    boolean isLoaded(String id);

    Optional<PluginContainer> getPlugin(String id);

    /**
     * The loaded plugin whose main-class instance this is (bStats' Metrics looks its plugin up so).
     */
    Optional<PluginContainer> fromInstance(Object instance);
}
