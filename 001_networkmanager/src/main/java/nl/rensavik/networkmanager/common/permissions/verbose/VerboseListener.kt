/*
 * Turns one permission check into a chat line for a single sender watching verbose output, in the
 * form "VB > name - permission - result". The permission part can be clicked to copy it to the
 * clipboard. Checks are dropped when their permission does not start with the sender's filter or
 * their target is not loaded in the player cache.
 */
package nl.rensavik.networkmanager.common.permissions.verbose

import net.kyori.adventure.text.Component.space
import net.kyori.adventure.text.Component.text
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.NamedTextColor.DARK_RED
import net.kyori.adventure.text.format.NamedTextColor.GOLD
import net.kyori.adventure.text.format.NamedTextColor.GRAY
import net.kyori.adventure.text.format.NamedTextColor.RED
import net.kyori.adventure.text.format.TextDecoration.BOLD

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.PermissionCheckEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender

class VerboseListener(private val plugin: NetworkManagerPlugin, private val sender: Sender, private val filter: String) {
    fun sendNotification(event: PermissionCheckEvent) {
        // Case-insensitive prefix match; an empty filter matches every permission.
        if (!event.permission.startsWith(filter, ignoreCase = true)) return
        // Checks on targets not currently in the player cache are skipped without any message.
        val target: Player = plugin.cacheManager.cachedPlayers.getIfLoaded(event.checkedTarget) ?: return
        val message = text()
            .append(text("VB", RED))
            .append(space())
            .append(text('>', DARK_RED, BOLD))
            .append(space())
            .append(text(target.name, GOLD))
            .append(text(" - ", GRAY))
            .append(text(event.permission, GOLD)
                .clickEvent(ClickEvent.copyToClipboard(event.permission))
                .hoverEvent(HoverEvent.showText(text("Click to copy permission to clipboard!", GOLD))))
            .append(text(" - ", GRAY))
            .append(text(event.result.toString()))
            .build()
        sender.sendMessage(message)
    }
}
