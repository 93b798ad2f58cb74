// Stand-in for the PartyAndFriends plugin, Velocity edition (not served by any registry): only what the code calls.
package de.simonsator.partyandfriends.velocity.api.pafplayers;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

/** A PartyAndFriends player who is online on this proxy. */
public class OnlinePAFPlayer extends PAFPlayer {

    private final Player player;

    public OnlinePAFPlayer(Player player) {
        super(player.getUniqueId(), player.getUsername());
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    /** The server the player is on now, or null while connecting. */
    public RegisteredServer getServer() {
        return player.getCurrentServer().map(ServerConnection::getServer).orElse(null);
    }
}
