// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.inventory;

import org.bukkit.Material;

/** A player's inventory; only the item held in the main hand is kept. */
public class PlayerInventory {

    private ItemStack itemInMainHand = new ItemStack(Material.AIR, 0);

    /** AIR when the hand is empty. */
    public ItemStack getItemInMainHand() {
        return itemInMainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        this.itemInMainHand = item == null ? new ItemStack(Material.AIR, 0) : item;
    }
}
