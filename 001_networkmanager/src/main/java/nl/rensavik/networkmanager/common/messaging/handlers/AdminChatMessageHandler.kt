/*
 * Delivers an admin-chat message to cached players, and does so only on a proxy platform.
 * Recipients are cached players who have notifyAdminChat enabled and who pass
 * PlayerMessageData.hasPermission. The template is fetched for each recipient in that player's own
 * language, so players with different languages get differently worded lines built around the same
 * message component.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.PlayerMessageData

class AdminChatMessageHandler(private val networkManager: NetworkManagerPlugin) : MessagingHandler<PlayerMessageData>() {
    override fun getResultType(): Class<PlayerMessageData> = PlayerMessageData::class.java

    override fun handle(data: PlayerMessageData) {
        if (!networkManager.platformType.isProxy) return
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        // Resolved once outside the loop and passed to parse for every recipient.
        val sender = cachedPlayers.getPlayer(data.sender)
        cachedPlayers.players.values.stream()
            .filter { p -> p.playerSettings.notifyAdminChat }
            .filter { p -> data.hasPermission(p) }.forEach { player ->
                val message =
                    parse(
                        networkManager.getMessage(
                            player.language,
                            Message.ADMINCHAT_MESSAGE
                        ), sender, mapOf("message" to data.message)
                    )
                player.sendMessage(message)
            }
    }
}
