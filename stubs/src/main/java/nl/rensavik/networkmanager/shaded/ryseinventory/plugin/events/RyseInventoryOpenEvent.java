// Stand-in for the shaded RyseInventory menu library (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.ryseinventory.plugin.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A menu has just been opened for a player (its contents are already filled). */
public class RyseInventoryOpenEvent extends Event {

    private final Player player;

    public RyseInventoryOpenEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
