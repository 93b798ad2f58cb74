// Stand-in for the Bukkit/Paper server API (not served by any registry): only what the code calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

/** The name, lore and enchantment glint of an item; {@code ItemStack.getItemMeta()} hands out copies. */
public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private Boolean enchantmentGlintOverride;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasLore() {
        return lore != null;
    }

    /** A copy of the lore lines, or null when there is none. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public boolean hasEnchantmentGlintOverride() {
        return enchantmentGlintOverride != null;
    }

    /** True or false forces the glint on or off; null leaves it to the item's enchantments. */
    public Boolean getEnchantmentGlintOverride() {
        return enchantmentGlintOverride;
    }

    public void setEnchantmentGlintOverride(Boolean override) {
        this.enchantmentGlintOverride = override;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
