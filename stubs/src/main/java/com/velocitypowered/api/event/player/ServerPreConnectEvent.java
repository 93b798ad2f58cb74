// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;

/**
 * The player is about to connect to a server; handlers may deny the connection or pick another
 * server.
 */
public final class ServerPreConnectEvent implements ResultedEvent<ServerPreConnectEvent.ServerResult> {
    private final Player player;
    private final RegisteredServer originalServer;
    private ServerResult result;

    public ServerPreConnectEvent(Player player, RegisteredServer originalServer) {
        this.player = player;
        this.originalServer = originalServer;
        this.result = ServerResult.allowed(originalServer);
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getOriginalServer() {
        return originalServer;
    }

    @Override
    public ServerResult getResult() {
        return result;
    }

    @Override
    public void setResult(ServerResult result) {
        this.result = result;
    }

    public static final class ServerResult implements ResultedEvent.Result {
        private static final ServerResult DENIED = new ServerResult(null);

        private final RegisteredServer server;

        private ServerResult(RegisteredServer server) {
            this.server = server;
        }

        public static ServerResult allowed(RegisteredServer server) {
            return new ServerResult(server);
        }

        public static ServerResult denied() {
            return DENIED;
        }

        /**
         * The server to connect to; empty when denied.
         */
        public Optional<RegisteredServer> getServer() {
            return Optional.ofNullable(server);
        }

        @Override
        public boolean isAllowed() {
            return server != null;
        }

        @Override
        public String toString() {
            return server == null ? "denied" : "allowed: " + server.getServerInfo().getName();
        }
    }
}
