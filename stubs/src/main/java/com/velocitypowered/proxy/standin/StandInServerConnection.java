// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

/**
 * A player's connection to a backend server.
 */
public record StandInServerConnection(Player player, RegisteredServer server) implements ServerConnection {

    @Override
    public RegisteredServer getServer() {
        return server;
    }

    @Override
    public ServerInfo getServerInfo() {
        return server.getServerInfo();
    }

    @Override
    public Player getPlayer() {
        return player;
    }
}
