/*
 * Relays network chat to this server: each incoming MessageData carries a chat component
 * serialized as JSON, which is turned back into a component and sent to every online player,
 * unless the message originated on this server.
 */
package nl.rensavik.networkmanager.extensions.simplechat.messaging

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.MessageData
import nl.rensavik.networkmanager.extensions.simplechat.SimpleChat
import org.bukkit.Bukkit

class GlobalChatMessageHandler(private val simpleChat: SimpleChat) : MessagingHandler<MessageData>() {
    override fun getResultType(): Class<MessageData> = MessageData::class.java

    override fun handle(data: MessageData) {
        // Messages sent from this server have already been shown locally
        if (data.server == simpleChat.networkManager.serverName) return

        // data.message must hold a component in Adventure's Gson JSON format, the same format the
        // sender serialized it with.
        val component = GsonComponentSerializer.gson().deserialize(data.message)
        val textComponent = component

        Bukkit.getOnlinePlayers().forEach { it ->
            simpleChat.platform.sendPlayerMessage(it, textComponent)
        }
    }
}
