/*
 * Registers a player-only party chat command on the proxy. Run without text, it flips the sender's
 * party chat mode. Run with text, it passes the message through the swear, caps, spam and
 * advertisement checks, each switched on by a cached party setting. It then posts a PartyChatEvent
 * that listeners can cancel, stores the message in the cached chat history and delivers it to the
 * party. The filters run in a fixed order, and the caps filter works on the swear filter's
 * replacement text.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.event.events.FilterEvent
import nl.rensavik.networkmanager.api.event.events.party.PartyChatEvent
import nl.rensavik.networkmanager.api.models.chat.ChatMessage
import nl.rensavik.networkmanager.api.models.filter.FilterType
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common_proxy.managers.AbstractProxyCacheManager
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser

class CloudPartyChatCommand(private val networkManager: NetworkManagerPluginBase) {
    fun registerCommands(
        commandManager: CommandManager<Sender>,
        name: String,
        vararg aliases: String
    ) {
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.partychat")
            .optional("message", StringParser.greedyStringParser())
            .senderType(Player::class.java)
            .handler { context ->
                val sender = context.sender() as Player
                val messageOptional = context.optional<String>("message")
                val party = networkManager.partyManager.getPartyByPlayer(sender)
                // The cast expects the proxy variant of the cache manager and throws
                // ClassCastException if it is any other kind.
                val cachedChat = (networkManager.cacheManager as AbstractProxyCacheManager).cachedChat
                val cachedValues = networkManager.cacheManager.cachedValues
                val chatManager = networkManager.chatManager
                // The party check runs before the toggle, so a player who is not in a party cannot
                // switch party chat mode either.
                if (party == null) {
                    Message.PARTY_NOT_IN_PARTY.send(sender)
                    return@handler
                }

                // Without a message the command toggles party chat mode
                if (!messageOptional.isPresent) {
                    if (sender.playerSettings.partyChat) {
                        sender.playerSettings.partyChat = false
                        Message.PARTY_CHAT_DISABLED.send(sender)
                    } else {
                        sender.playerSettings.partyChat = true
                        Message.PARTY_CHAT_ENABLED.send(sender)
                    }
                    return@handler
                }

                var message = messageOptional.get()

                // A FilterEvent is posted only when the filter acted, by blocking or by replacing
                // text. A listener that cancels it drops the message. If it is not cancelled, a
                // blocked result still drops the message, while a replacement becomes the new
                // text.
                if (cachedValues.getBoolean(Setting.ANTISWEAR_PARTY)) {
                    val result = chatManager.filterSwearWords(sender, message)
                    if (result.blocked || result.replacement != null) {
                        val event = FilterEvent(sender, FilterType.SWEAR, message)
                        networkManager.eventBus.post(event)
                        if (event.isCancelled) return@handler
                    }
                    if (result.blocked) return@handler
                    if (result.replacement != null) {
                        // The replaced text is what the caps filter and all later checks receive,
                        // not the original input.
                        message = result.replacement!!
                    }
                }
                // The caps filter follows the same event, block and replace steps as the swear
                // filter, but posts a CAPS filter type.
                if (cachedValues.getBoolean(Setting.ANTICAPS_PARTY)) {
                    val result = chatManager.filterCaps(sender, message)
                    if (result.blocked || result.replacement != null) {
                        val event = FilterEvent(sender, FilterType.CAPS, message)
                        networkManager.eventBus.post(event)
                        if (event.isCancelled) return@handler
                    }
                    if (result.blocked) return@handler
                    if (result.replacement != null) {
                        message = result.replacement!!
                    }
                }

                // Because && binds tighter than ||, each check runs only when its own setting is
                // enabled. The advertisement check is skipped entirely once the spam check has
                // matched.
                if (cachedValues.getBoolean(Setting.ANTISPAM_PARTY) && chatManager.checkSpam(sender, message) ||
                    cachedValues.getBoolean(Setting.ANTIAD_PARTY) && chatManager.checkAdvertisement(sender, message)
                ) return@handler

                // Listeners see the filtered message. Cancelling the event stops both the history
                // entry and the delivery.
                val partyChatEvent = PartyChatEvent(sender, party, message)
                networkManager.eventBus.post(partyChatEvent)
                if (partyChatEvent.isCancelled) return@handler
                // The history entry records the player's current server, which must be non-null
                // here, along with the IP and an epoch-millisecond timestamp. The message is
                // logged before it is sent to the party.
                cachedChat.addMessage(ChatMessage(sender.uuid, ChatMessage.ChatType.PARTY, sender.server!!, message, sender.ip, System.currentTimeMillis()))
                party.sendChatMessage(sender, message)
            })
    }
}
