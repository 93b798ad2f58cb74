// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy.messages;

/**
 * Where a plugin message can come from: a player or a backend server connection.
 */
public interface ChannelMessageSource {
}
