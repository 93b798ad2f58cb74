// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A player clicked a slot of the inventory they have open; cancelling leaves the items in place. */
public class InventoryClickEvent extends Event implements Cancellable {

    private final Player whoClicked;
    private final int slot;
    private boolean cancelled;

    public InventoryClickEvent(Player whoClicked, int slot) {
        this.whoClicked = whoClicked;
        this.slot = slot;
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    public int getSlot() {
        return slot;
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
