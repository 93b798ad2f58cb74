// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;
import net.kyori.adventure.text.Component;

/**
 * A backend server kicked the player; the result decides whether the player is disconnected from
 * the proxy or sent to another server.
 */
public final class KickedFromServerEvent implements ResultedEvent<KickedFromServerEvent.ServerKickResult> {
    private final Player player;
    private final RegisteredServer server;
    private final Component serverKickReason;
    private final boolean duringServerConnect;
    private ServerKickResult result;

    public KickedFromServerEvent(Player player, RegisteredServer server, Component serverKickReason,
                                 boolean duringServerConnect, ServerKickResult result) {
        this.player = player;
        this.server = server;
        this.serverKickReason = serverKickReason;
        this.duringServerConnect = duringServerConnect;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    public Optional<Component> getServerKickReason() {
        return Optional.ofNullable(serverKickReason);
    }

    /**
     * True when the kick happened while the player was still connecting to that server.
     */
    public boolean kickedDuringServerConnect() {
        return duringServerConnect;
    }

    @Override
    public ServerKickResult getResult() {
        return result;
    }

    @Override
    public void setResult(ServerKickResult result) {
        this.result = result;
    }

    /**
     * Allowed means the kick goes ahead and the player leaves the proxy.
     */
    public interface ServerKickResult extends ResultedEvent.Result {
    }

    /**
     * Disconnect the player from the proxy with this reason.
     */
    public static final class DisconnectPlayer implements ServerKickResult {
        private final Component reason;

        private DisconnectPlayer(Component reason) {
            this.reason = reason;
        }

        public static DisconnectPlayer create(Component reason) {
            return new DisconnectPlayer(reason);
        }

        public Component getReasonComponent() {
            return reason;
        }

        @Override
        public boolean isAllowed() {
            return true;
        }
    }

    /**
     * Keep the player on the proxy and connect them to this server instead.
     */
    public static final class RedirectPlayer implements ServerKickResult {
        private final RegisteredServer server;

        private RedirectPlayer(RegisteredServer server) {
            this.server = server;
        }

        public static RedirectPlayer create(RegisteredServer server) {
            return new RedirectPlayer(server);
        }

        public RegisteredServer getServer() {
            return server;
        }

        @Override
        public boolean isAllowed() {
            return false;
        }
    }
}
