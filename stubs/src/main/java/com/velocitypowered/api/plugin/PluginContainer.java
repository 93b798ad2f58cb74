// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.plugin;

import java.util.Optional;

/**
 * A loaded plugin: its description and, once created, its main-class instance.
 */
public interface PluginContainer {
    PluginDescription getDescription();

    Optional<?> getInstance();
}
