// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy.messages;

/**
 * Names a plugin-message channel, e.g. "nm:main".
 */
@FunctionalInterface
public interface ChannelIdentifier {
    String getId();
}
