// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.plugin;

import java.util.Optional;

/**
 * What a loaded plugin says about itself.
 */
public interface PluginDescription {
    /**
     * The plugin id, lower-case.
     */
    String getId();

    Optional<String> getVersion();
}
