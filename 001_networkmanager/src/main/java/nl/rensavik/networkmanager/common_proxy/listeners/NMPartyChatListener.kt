/*
 * Sends a player's chat to their party instead of public chat. This happens only when the party
 * module is on, the player is in a party, and either party-chat mode is on with permission or the
 * message starts with "#" and the player has the shortcut permission. Once the message is taken
 * over, the public chat event is cancelled. The text then passes optional swear and caps filters
 * and spam and advertisement checks, any of which can drop it. FilterEvent and PartyChatEvent let
 * other listeners veto a filter hit or the final send. Accepted text is cached, then sent to the
 * party.
 */
package nl.rensavik.networkmanager.common_proxy.listeners

import nl.rensavik.networkmanager.api.event.subscribe
import nl.rensavik.networkmanager.api.event.events.FilterEvent
import nl.rensavik.networkmanager.api.event.events.PlayerChatEvent
import nl.rensavik.networkmanager.api.event.events.party.PartyChatEvent
import nl.rensavik.networkmanager.api.models.chat.ChatMessage
import nl.rensavik.networkmanager.api.models.filter.FilterType
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase

class NMPartyChatListener(private val plugin: NetworkManagerPluginProxyBase) {
    init {
        plugin.eventBus.subscribe<PlayerChatEvent>({ onPlayerChat(it) }, -50)
    }

    private fun onPlayerChat(event: PlayerChatEvent) {
        // Stops here if another listener already cancelled the event, so text handled elsewhere is
        // not also sent to the party.
        if (event.isCancelled) return

        val player = event.player
        val cachedValues = plugin.cacheManager.cachedValues
        val cachedChat = plugin.cacheManager.cachedChat
        val chatManager = plugin.chatManager

        if (!cachedValues[Module.PARTY]) return

        val party = plugin.partyManager.getPartyByPlayer(player) ?: return

        // Messages starting with the staff or admin chat shortcut get the shortcut stripped and are not sent to the party
        if (player.playerSettings.partyChat && !(player.playerSettings.isStaffChat && player.playerSettings.isAdminChat)) {
            // These returns leave the event uncancelled, so the stripped text goes on through
            // normal chat handling.
            val staffChatShortcut = cachedValues[Setting.STAFFCHAT_SHORTCUT]
            if (event.message.startsWith(staffChatShortcut)) {
                event.message = event.message.replaceFirst(staffChatShortcut, "")
                return
            }

            val adminChatShortcut = cachedValues[Setting.ADMINCHAT_SHORTCUT]
            if (event.message.startsWith(adminChatShortcut)) {
                event.message = event.message.replaceFirst(adminChatShortcut, "")
                return
            }
        }

        var message = event.message
        // The "#" shortcut works even when party-chat mode is off. For example, "#hi" is sent to
        // the party as "hi".
        val chatShortcut = event.message.startsWith("#") && player.hasPermission("networkmanager.party.chat.shortcut")
        val partyChat = (player.playerSettings.partyChat) && player.anyPermission("networkmanager.command.party.chat", "networkmanager.admin")
        if (!partyChat && !chatShortcut) return

        if (chatShortcut) {
            // Only the first "#" is removed, so "##hi" reaches the party as "#hi".
            message = message.replaceFirst("#", "")
        }

        // This is cancelled before filtering, so a message dropped by any check below reaches
        // neither public chat nor the party.
        event.isCancelled = true
        if (cachedValues.getBoolean(Setting.ANTISWEAR_PARTY)) {
            val result = plugin.chatManager.filterSwearWords(player, message)

            if (result.blocked || result.replacement != null) {
                val filterEvent = FilterEvent(player, FilterType.SWEAR, message)
                plugin.eventBus.post(filterEvent)
                // A listener cancelling the FilterEvent drops the message entirely rather than
                // letting the unfiltered text through.
                if (filterEvent.isCancelled) return
            }

            if (result.blocked) {
                return
            } else if (result.replacement != null) {
                // The caps filter below runs on this swear-filtered text, not on the original.
                message = result.replacement!!
            }
        }

        if (cachedValues.getBoolean(Setting.ANTICAPS_PARTY)) {
            val result = chatManager.filterCaps(player, message)

            if (result.blocked || result.replacement != null) {
                val filterEvent = FilterEvent(player, FilterType.CAPS, message)
                plugin.eventBus.post(filterEvent)
                if (filterEvent.isCancelled) return
            }

            if (result.blocked) {
                return
            } else if (result.replacement != null) {
                message = result.replacement!!
            }
        }

        // Thanks to short-circuiting, each check runs only when its party setting is enabled.
        if ((cachedValues.getBoolean(Setting.ANTISPAM_PARTY) && chatManager.checkSpam(player, message)) || (cachedValues.getBoolean(Setting.ANTIAD_PARTY) && chatManager.checkAdvertisement(player, message))) {
            return
        }

        val partyChatEvent = PartyChatEvent(player, party, message)
        plugin.eventBus.post(partyChatEvent)
        if (partyChatEvent.isCancelled) return

        // The message is stored with type PARTY and the current time only after every check and
        // the PartyChatEvent have passed.
        cachedChat.addMessage(ChatMessage(player.uuid, ChatMessage.ChatType.PARTY, player.server!!, message, player.ip, System.currentTimeMillis()))

        party.sendChatMessage(player, message)
    }
}
