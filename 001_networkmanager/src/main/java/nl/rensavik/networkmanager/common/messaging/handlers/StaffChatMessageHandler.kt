/*
 * On a proxy, relays a staff chat message to each cached player who has staff chat notifications
 * on and passes the message's permission check, rendering the template in that player's own
 * language.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.PlayerMessageData

class StaffChatMessageHandler(private val networkManager: NetworkManagerPlugin) :
    MessagingHandler<PlayerMessageData>() {
    override fun getResultType(): Class<PlayerMessageData> {
        return PlayerMessageData::class.java
    }

    override fun handle(data: PlayerMessageData) {
        if (!networkManager.platformType.isProxy) return
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        // The sender is looked up once and passed to parse for every recipient, with the text
        // under the message placeholder.
        val sender = cachedPlayers.getPlayer(data.sender)
        // A lazy sequence applies both filters per player first, so templates are parsed only for
        // recipients.
        cachedPlayers.players.values.asSequence()
            .filter { it.playerSettings.notifyStaffChat }
            .filter { data.hasPermission(it) }
            .forEach { player: Player ->
                val message = parse(
                    networkManager.getMessage(
                        player.language,
                        Message.STAFFCHAT_MESSAGE
                    ), sender, mapOf("message" to data.message)
                )
                player.sendMessage(message)
            }
    }
}
