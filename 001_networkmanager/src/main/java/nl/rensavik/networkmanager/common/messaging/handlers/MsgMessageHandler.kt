/*
 * On the proxy, delivers a private message relayed from another instance. Both players must be in
 * the cache and the receiver must be online on this proxy, and each failed condition ends handling
 * with a debug line. The text then goes to the receiver and to every online social-spy user other
 * than the two players. The tag resolver built from getPlaceholders is shared by the receiver's
 * message and the spies' messages.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import net.kyori.adventure.text.Component

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.adventure.parseLegacy
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.MsgMessageData

class MsgMessageHandler(private val networkManager: NetworkManagerPlugin) : MessagingHandler<MsgMessageData>() {
    override fun getResultType() = MsgMessageData::class.java

    override fun handle(data: MsgMessageData) {
        if (!networkManager.platformType.isProxy) return

        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        val sender = cachedPlayers.getIfLoaded(data.sender)
        if (sender == null) {
            networkManager.debug("MsgMessageHandler: ${data.sender} could not be found.")
            return
        }
        val receiver = cachedPlayers.getIfLoaded(data.receiver)
        if (receiver == null) {
            networkManager.debug("MsgMessageHandler: ${data.receiver} could not be found.")
            return
        }
        // Being cached is not enough: the receiver must also pass isPlayerOnline, or the message
        // is dropped.
        if (!networkManager.isPlayerOnline(receiver.uuid, false)) {
            networkManager.debug("MsgMessageHandler: ${data.receiver} is not online on this proxy.")
            return
        }

        val message = data.message.parseLegacy()
        val placeholders = getPlaceholders(sender, receiver, message).toTagResolver(true)
        // Each side records the other's name as its reply target, so a reply from either player
        // goes back to the other.
        sender.replyRecipientName = receiver.name
        receiver.replyRecipientName = sender.name

        receiver.sendMessage(Message.MSG_RECEIVER, placeholders)

        val spies = cachedPlayers.players.values.filter { spy ->
            spy.playerSettings.isSocialSpy && spy.isOnline
        }

        // Sender and receiver are left out so that a spy who took part in the conversation does
        // not get a second copy.
        spies.filter { spy -> spy != sender && spy != receiver }.forEach { spy ->
            spy.sendMessage(Message.SOCIALSPY_FORMAT, placeholders)
        }
    }

    private fun getPlaceholders(sender: Player, receiver: Player, textMessage: Component) = mapOf(
        "sender" to sender.displayName,
        "receiver" to receiver.displayName,
        "sender_name" to sender.name,
        "receiver_name" to receiver.name,
        "sender_server" to sender.serverDisplay,
        "receiver_server" to receiver.serverDisplay,
        "sender_server_name" to sender.server,
        "receiver_server_name" to receiver.server,
        "message" to textMessage
    )
}
