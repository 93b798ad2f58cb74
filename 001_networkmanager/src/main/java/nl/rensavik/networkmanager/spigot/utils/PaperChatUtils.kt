package nl.rensavik.networkmanager.spigot.utils

import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.HoverEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.adventure.parseLegacySection
import org.bukkit.Bukkit

object PaperChatUtils {
    /**
     * The item the player holds in the main hand, as chat shows it: "[name]" (with " x<amount>"
     * for more than one), the item on hover. The name is the item's own display name, else its
     * material's, e.g. "Name Tag". An empty hand, or a player not on this server, gives "[Air]".
     */
    @JvmStatic
    fun createComponent(player: Player): Component {
        val item = Bukkit.getPlayer(player.uuid)?.inventory?.itemInMainHand
        val type = item?.type?.name ?: "AIR"
        val meta = item?.itemMeta
        val name = if (meta != null && meta.hasDisplayName()) meta.displayName.parseLegacySection()
            else Component.text(type.lowercase().split('_').joinToString(" ") { it.replaceFirstChar(Char::titlecase) })
        val amount = item?.amount ?: 0
        var component = Component.text("[").append(name).append(Component.text("]"))
        if (amount > 1) component = component.append(Component.text(" x$amount"))
        if (item == null || type == "AIR") return component
        return component.hoverEvent(HoverEvent.showItem(Key.key(type.lowercase()), amount))
    }
}
