// Stand-in for the Velocity proxy itself (not served by any registry): a plain working implementation.
package com.velocitypowered.proxy.standin;

import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;

/**
 * Moves a player to a server: fires ServerPreConnectEvent (which may deny or redirect), fails if
 * the player is already there, has left the proxy or the server is offline, otherwise puts the
 * player on the server and fires ServerConnectedEvent before completing.
 */
public final class StandInConnectionRequest implements ConnectionRequestBuilder {
    private final StandInProxy proxy;
    private final StandInPlayer player;
    private final RegisteredServer server;

    public StandInConnectionRequest(StandInProxy proxy, StandInPlayer player, RegisteredServer server) {
        this.proxy = proxy;
        this.player = player;
        this.server = server;
    }

    private record Outcome(boolean successful, Component reason, RegisteredServer attemptedConnection) implements Result {
        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        @Override
        public RegisteredServer getAttemptedConnection() {
            return attemptedConnection;
        }
    }

    @Override
    public RegisteredServer getServer() {
        return server;
    }

    @Override
    public CompletableFuture<Result> connect() {
        return proxy.getEventManager().fire(new ServerPreConnectEvent(player, server)).thenCompose(event -> {
            ServerPreConnectEvent.ServerResult result = event.getResult();
            if (!result.isAllowed()) {
                return CompletableFuture.completedFuture(new Outcome(false, null, server));
            }
            RegisteredServer target = result.getServer().orElseThrow();
            RegisteredServer previous = player.getCurrentServer().map(ServerConnection::getServer).orElse(null);
            String name = target.getServerInfo().getName();
            if (!player.isActive()) {
                return CompletableFuture.completedFuture(new Outcome(false, Component.text("You are not connected to the proxy."), target));
            }
            if (previous == target) {
                return CompletableFuture.completedFuture(new Outcome(false, Component.text("You are already connected to " + name + "."), target));
            }
            if (target instanceof StandInServer standInServer && !standInServer.isOnline()) {
                return CompletableFuture.completedFuture(new Outcome(false, Component.text("Unable to connect to " + name + ": the server is offline."), target));
            }
            // The player is put on the target before ServerConnectedEvent fires, so handlers
            // already see it as the current server; in Velocity that event comes before the player
            // has fully moved and while the old connection is still up.
            player.setCurrentServer(target);
            return proxy.getEventManager().fire(new ServerConnectedEvent(player, target, previous))
                    .thenApply(connected -> new Outcome(true, null, target));
        });
    }
}
