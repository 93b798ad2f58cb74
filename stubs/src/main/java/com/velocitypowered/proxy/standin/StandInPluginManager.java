// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plugins loaded on the proxy, by id.
 */
public final class StandInPluginManager implements PluginManager {
    private final Map<String, PluginContainer> plugins = new ConcurrentHashMap<>();

    public void addPlugin(PluginContainer plugin) {
        plugins.put(plugin.getDescription().getId(), plugin);
    }

    @Override
    public boolean isLoaded(String id) {
        return plugins.containsKey(id);
    }

    @Override
    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(plugins.get(id));
    }

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        if (instance instanceof PluginContainer container) {
            return Optional.of(container);
        }
        return plugins.values().stream()
                .filter(plugin -> plugin.getInstance().map(pluginInstance -> pluginInstance == instance).orElse(false))
                .findFirst();
    }
}
