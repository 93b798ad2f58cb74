// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * A backend server registered with the proxy.
 */
public interface RegisteredServer {

    ServerInfo getServerInfo();

    /**
     * The players on this proxy currently connected to this server.
     */
    Collection<Player> getPlayersConnected();

    /**
     * Asks the server for its server-list entry; fails if the server cannot be reached.
     */
    CompletableFuture<ServerPing> ping(PingOptions pingOptions);

    /**
     * Sends a plugin message to the server. Plugin messages travel over a player's connection, so
     * this returns false (nothing sent) while no player is connected to the server.
     */
    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
