// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.inventory;

/** A stack of one material, as shown in an inventory slot. */
public class ItemStack {

    private final String type;
    private int amount;

    public ItemStack(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
