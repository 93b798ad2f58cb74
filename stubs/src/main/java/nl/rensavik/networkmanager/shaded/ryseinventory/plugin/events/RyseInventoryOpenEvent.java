// Stand-in for the shaded RyseInventory menu library (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.ryseinventory.plugin.events;

import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.pagination.RyseInventory;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A menu has just been opened for a player (its contents are already filled). */
public class RyseInventoryOpenEvent extends Event {

    private final Player player;
    private final RyseInventory inventory;

    public RyseInventoryOpenEvent(Player player, RyseInventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    public Player getPlayer() {
        return player;
    }

    /** The menu that was opened. */
    public RyseInventory getInventory() {
        return inventory;
    }
}
