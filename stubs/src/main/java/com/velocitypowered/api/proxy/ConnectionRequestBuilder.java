// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;

/**
 * A request to move a player to a backend server.
 */
public interface ConnectionRequestBuilder {

    RegisteredServer getServer();

    /**
     * Tries the connection (a ServerPreConnectEvent may deny or redirect it) and completes with
     * the outcome.
     */
    CompletableFuture<Result> connect();

    interface Result {
        boolean isSuccessful();

        /**
         * Why the connection failed, when a reason is known.
         */
        Optional<Component> getReasonComponent();

        /**
         * The server the player was (to be) connected to.
         */
        RegisteredServer getAttemptedConnection();
    }
}
