// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import java.util.Locale;
import java.util.Optional;

/**
 * A loaded plugin, which is also its own description.
 *
 * @param version null if the plugin states none
 * @param instance the plugin's main-class instance, null while it has none
 */
public record StandInPluginContainer(String id, String version, Object instance) implements PluginContainer, PluginDescription {

    public StandInPluginContainer {
        id = id.toLowerCase(Locale.ROOT);
    }

    @Override
    public PluginDescription getDescription() {
        return this;
    }

    @Override
    public Optional<?> getInstance() {
        return Optional.ofNullable(instance);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Optional<String> getVersion() {
        return Optional.ofNullable(version);
    }
}
