// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;
import java.util.UUID;
import net.kyori.adventure.text.Component;

/**
 * A player connected to the proxy.
 */
public interface Player extends CommandSource, InboundConnection, ChannelMessageSource {

    String getUsername();

    UUID getUniqueId();

    /**
     * Latency in milliseconds.
     */
    long getPing();

    boolean isOnlineMode();

    /**
     * The backend server the player is on; empty before the first server connect.
     */
    Optional<ServerConnection> getCurrentServer();

    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);

    /**
     * Disconnects the player from the proxy with the given reason.
     */
    void disconnect(Component reason);
}
