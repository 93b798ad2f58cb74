package nl.rensavik.networkmanager.spigot.utils

import nl.rensavik.networkmanager.api.utils.formatColorCodes
import org.bukkit.inventory.ItemStack

/**
 * Sets the display name, with '&' colour codes translated.
 */
fun ItemStack.name(name: String): ItemStack = apply {
    setItemMeta(itemMeta.apply { setDisplayName(name.formatColorCodes()) })
}

fun ItemStack.amount(amount: Int): ItemStack = apply {
    this.amount = amount
}

/**
 * Adds a line below the lore there is, with '&' colour codes translated.
 */
fun ItemStack.lore(line: String): ItemStack = lore(listOf(line))

/**
 * Adds the lines below the lore there is, with '&' colour codes translated.
 */
fun ItemStack.lore(lines: List<String>): ItemStack = apply {
    setItemMeta(itemMeta.apply { lore = (lore ?: emptyList()) + lines.map { it.formatColorCodes() } })
}

/**
 * Shows or hides the enchantment glint.
 */
fun ItemStack.glow(glow: Boolean): ItemStack = apply {
    setItemMeta(itemMeta.apply { setEnchantmentGlintOverride(glow) })
}
