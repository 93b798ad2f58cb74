/*
 * Handles Paper's AsyncChatEvent at HIGHEST priority. Unlike ChatListener it does not cancel the
 * event: it leaves delivery to Paper and swaps in a renderer that shows every viewer the same
 * formatted component, which it then forwards to global chat. When chat requires a permission, it
 * removes only Player viewers who lack it, so audiences that are not players are kept.
 */
package nl.rensavik.networkmanager.extensions.simplechat.listeners

import io.papermc.paper.event.player.AsyncChatEvent

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer

import nl.rensavik.networkmanager.api.utils.adventure.toPlainText
import nl.rensavik.networkmanager.common.messaging.data.MessageData
import nl.rensavik.networkmanager.extensions.simplechat.SimpleChat
import nl.rensavik.networkmanager.extensions.simplechat.messaging.GlobalChatMessageHandler

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener

class ModernChatListener(private val simpleChat: SimpleChat) : Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onAsyncChat(event: AsyncChatEvent) {
        if (event.isCancelled) return
        // With no viewers, nothing is formatted or forwarded globally.
        if (event.viewers().isEmpty()) return

        val bukkitPlayer = event.player
        val settings = simpleChat.settings
        val chatRequirePermission = settings.chatRequirePermission
        if (chatRequirePermission) {
            if (!bukkitPlayer.hasPermission("simplechat.use-chat")) {
                event.isCancelled = true
                return
            }
            val viewers = event.viewers()
            // removeIf changes the event's own viewer set, so the players removed never receive
            // the message.
            viewers.removeIf { viewer ->
                viewer is Player && !viewer.hasPermission("simplechat.use-chat")
            }
        }
        val rawComponentMessage = event.message()
        // The typed message is flattened to plain text, so any styling in it is dropped before the
        // format is applied.
        val formatMessage = rawComponentMessage.toPlainText()
        // If there is no format or no player, the event keeps its default renderer.
        val format = settings.getFormat(bukkitPlayer) ?: return
        val player = simpleChat.networkManager.getPlayer(bukkitPlayer.uniqueId) ?: return
        val formattedMessage = simpleChat.textUtils.buildFormat(player, format, formatMessage)
        // The renderer ignores source, display name, message and viewer, so every audience gets
        // the same component.
        event.renderer { _, _, _, _ -> formattedMessage }
        // Forwarding follows the same rules as ChatListener: global chat enabled, sender not in
        // localChatPlayers, and a service present.
        if (settings.globalChatEnabled && !simpleChat.localChatPlayers.contains(player.uuid)) {
            val messagingServiceManager = simpleChat.networkManager.messagingServiceManager
            if (messagingServiceManager.hasService()) {
                val sourceServer = simpleChat.networkManager.serverName
                val messageData = MessageData(sourceServer, GsonComponentSerializer.gson().serialize(formattedMessage))
                val handler = messagingServiceManager.getHandler(GlobalChatMessageHandler::class.java)
                handler?.send(messageData)
            }
        }
    }
}
