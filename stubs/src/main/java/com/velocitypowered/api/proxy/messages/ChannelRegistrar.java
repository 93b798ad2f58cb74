// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy.messages;

/**
 * The plugin-message channels the proxy listens on; messages on other channels fire no
 * PluginMessageEvent.
 */
public interface ChannelRegistrar {
    void register(ChannelIdentifier... identifiers);

    void unregister(ChannelIdentifier... identifiers);
}
