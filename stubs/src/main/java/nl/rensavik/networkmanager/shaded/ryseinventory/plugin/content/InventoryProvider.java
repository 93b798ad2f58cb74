// Stand-in for the shaded RyseInventory menu library (not served by any registry): only what the code calls.
package nl.rensavik.networkmanager.shaded.ryseinventory.plugin.content;

import org.bukkit.entity.Player;

/** Fills a menu's contents each time it is opened for a player. */
public interface InventoryProvider {

    void init(Player player, InventoryContents contents);
}
