package nl.rensavik.networkmanager.spigot.utils.menumodels

import nl.rensavik.networkmanager.spigot.utils.XMaterial
import nl.rensavik.networkmanager.spigot.utils.amount
import nl.rensavik.networkmanager.spigot.utils.lore
import nl.rensavik.networkmanager.spigot.utils.name
import org.bukkit.inventory.ItemStack

/**
 * An item of a menu as stored in its JSON file: the material by name and, when set, the slot,
 * display name ('&' colour codes), amount and lore lines.
 */
class MenuItem(material: XMaterial) {
    var material: String = material.name
    var slot: Int? = null
    var displayName: String? = null
    var amount: Int? = null
    var lore: List<String>? = null

    fun slot(slot: Int): MenuItem = apply { this.slot = slot }

    fun name(displayName: String): MenuItem = apply { this.displayName = displayName }

    fun amount(amount: Int): MenuItem = apply { this.amount = amount }

    /**
     * Adds a lore line below those there are.
     */
    fun lore(line: String): MenuItem = apply { lore = (lore ?: emptyList()) + line }

    /**
     * The item to show; a material name no XMaterial has gives stone.
     */
    fun build(): ItemStack {
        val item = XMaterial.matchXMaterial(material).orElse(XMaterial.STONE).parseItem()!!
        displayName?.let { item.name(it) }
        amount?.let { item.amount(it) }
        lore?.let { item.lore(it) }
        return item
    }
}
