// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

/**
 * A player's connection to a backend server. Plugin messages sent by that server come from it.
 */
public interface ServerConnection extends ChannelMessageSource {

    RegisteredServer getServer();

    ServerInfo getServerInfo();

    Player getPlayer();
}
