// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * The player's connection to the proxy has ended (also after a refused login).
 */
public final class DisconnectEvent {
    private final Player player;

    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
