// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * The login was allowed and the player is now online on the proxy.
 */
public final class PostLoginEvent {
    private final Player player;

    public PostLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
