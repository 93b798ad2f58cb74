/*
 * Enforces mutes on chat and on blacklisted commands while the punishments module is enabled. Both
 * handlers pass the event to handleEvent. It first checks the player's global mute, then the mute
 * for their current server. An active mute cancels the event and sends the player the ban message.
 * An expired temporary mute is lifted instead of enforced.
 */
package nl.rensavik.networkmanager.common_proxy.listeners

import nl.rensavik.networkmanager.api.event.subscribe
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.events.PlayerChatEvent
import nl.rensavik.networkmanager.api.event.events.PlayerCommandExecuteEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting

class NMPunishmentListener(private val plugin: NetworkManagerPlugin) {
    init {
        plugin.eventBus.subscribe<PlayerChatEvent>({ onPlayerChat(it) }, -100)
        plugin.eventBus.subscribe<PlayerCommandExecuteEvent>({ onPlayerCommandExecute(it) }, -100)
    }

    private fun onPlayerChat(event: PlayerChatEvent) {
        val player = event.player
        val cachedValues = plugin.cacheManager.cachedValues
        if (cachedValues[Module.PUNISHMENTS]) {
            handleEvent(event, player)
        }
    }

    private fun onPlayerCommandExecute(event: PlayerCommandExecuteEvent) {
        val player = event.player
        val cachedValues = plugin.cacheManager.cachedValues
        if (cachedValues[Module.PUNISHMENTS]) {
            val blackList = plugin.cacheManager.cachedValues[Setting.PUNISHMENTS_MUTE_COMMAND_BLACKLIST]
            // An empty blacklist setting turns off mute checks for commands.
            if (blackList.isEmpty()) return

            // Entries are not trimmed, so spaces around commas become part of the entry.
            val blacklistedCommands = blackList.split(",")
            // Matching is case-insensitive and needs a trailing space. For example, "/msg" matches
            // "/MSG bob hi" but not "/msgtoggle" or a bare "/msg".
            if (blacklistedCommands.any { event.commandWithSlash.startsWith("$it ", ignoreCase = true) }) {
                handleEvent(event, player)
            }
        }
    }

    private fun handleEvent(event: Cancellable, player: Player) {
        val opPunishment = player.globalActiveMute
        if (opPunishment.isPresent) {
            val punishment = opPunishment.get()
            // An expired temporary mute is lifted and the server mute is checked next.
            if (punishment.type.isTemp && punishment.end < System.currentTimeMillis()) {
                punishment.unban(null, null)
            } else {
                player.sendMessage(player.generateBanMessage(punishment))
                event.isCancelled = true
            }
        }
        // The server mute is checked only when the global mute did not already block the event.
        if (!event.isCancelled) {
            val opPunishment1 = player.getServerActiveMute(player.server)
            if (opPunishment1.isPresent) {
                val punishment = opPunishment1.get()
                // The mute is enforced only when its server equals the player's current server,
                // ignoring case.
                if (player.server.equals(punishment.server, ignoreCase = true)) {
                    if (punishment.type.isTemp && punishment.end < System.currentTimeMillis()) {
                        punishment.unban(null, null)
                    } else {
                        player.sendMessage(player.generateBanMessage(punishment))
                        event.isCancelled = true
                    }
                }
            }
        }
    }
}
