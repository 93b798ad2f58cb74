// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player moved; cancelling it keeps the player in place. */
public class PlayerMoveEvent extends PlayerEvent implements Cancellable {

    private boolean cancelled;

    public PlayerMoveEvent(Player player) {
        super(player);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
