package nl.rensavik.networkmanager.spigot.utils

import java.util.Optional
import org.bukkit.Material
import org.bukkit.inventory.ItemStack

/**
 * The materials the plugin and its extensions name, by their Minecraft names.
 */
enum class XMaterial {
    ARROW,
    BARRIER,
    BOOK,
    NAME_TAG,
    RED_STAINED_GLASS_PANE,
    STONE;

    /**
     * A stack of one of this material.
     */
    fun parseItem(): ItemStack? = Material.matchMaterial(name)?.let { ItemStack(it, 1) }

    companion object {
        /**
         * Ignores case and a "minecraft:" namespace; empty for a name no constant has.
         */
        @JvmStatic
        fun matchXMaterial(name: String): Optional<XMaterial> {
            val key = name.trim().removePrefix("minecraft:").uppercase().replace(' ', '_').replace('-', '_')
            return Optional.ofNullable(entries.firstOrNull { it.name == key })
        }
    }
}
