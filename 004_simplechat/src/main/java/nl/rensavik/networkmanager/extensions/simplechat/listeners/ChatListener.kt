/*
 * Handles the legacy AsyncPlayerChatEvent at HIGHEST priority and takes over delivery. It cancels
 * the event, builds the formatted component, and sends that component itself to the console and to
 * each recipient. It then publishes the component to global chat over the messaging service. When
 * the sender has no format or no NetworkManager player, it returns before cancelling, so the event
 * goes on with normal delivery.
 */
package nl.rensavik.networkmanager.extensions.simplechat.listeners

import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer

import nl.rensavik.networkmanager.common.messaging.data.MessageData
import nl.rensavik.networkmanager.extensions.simplechat.SimpleChat
import nl.rensavik.networkmanager.extensions.simplechat.messaging.GlobalChatMessageHandler

import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent

class ChatListener(private val simpleChat: SimpleChat) : Listener {
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onChatHighest(event: AsyncPlayerChatEvent) {
        // The time is taken before any early return, so the debug log at the end measures the
        // whole handler.
        val time = System.currentTimeMillis()
        if (event.isCancelled) return
        val sender = event.player
        val settings = simpleChat.settings
        val requirePermission = settings.chatRequirePermission
        if (requirePermission && !sender.hasPermission("simplechat.use-chat")) {
            event.isCancelled = true
            return
        }
        val format = settings.getFormat(sender) ?: return
        val networkManager = simpleChat.networkManager
        val player = networkManager.getPlayer(sender.uniqueId) ?: return
        // The formatted message is delivered manually instead of through the event
        event.isCancelled = true
        val textUtils = simpleChat.textUtils
        val message = event.message
        val component = textUtils.buildFormat(player, format, message)
        simpleChat.platform.sendConsoleMessage(component)
        // When a permission is required, filter builds a new set and event.recipients itself stays
        // unchanged. Otherwise recipients is the event's own set.
        val recipients = event.recipients.run {
            if (requirePermission) {
                filter { it.hasPermission("simplechat.use-chat") }.toMutableSet()
            } else {
                this
            }
        }

        recipients.forEach {
            simpleChat.platform.sendPlayerMessage(it, component)
        }
        // This empties whichever set was chosen above. It is the event's recipient set only when
        // no permission is required.
        recipients.clear()
        // Players in localChatPlayers are never forwarded. Forwarding also needs global chat
        // enabled and a messaging service present, and a missing handler is skipped through ?.
        if (settings.globalChatEnabled && !simpleChat.localChatPlayers.contains(player.uuid)) {
            val messagingServiceManager = networkManager.messagingServiceManager
            if (messagingServiceManager.hasService()) {
                val sourceServer = networkManager.serverName
                // The component is sent as Gson JSON, tagged with this server's name.
                val messageData = MessageData(sourceServer, GsonComponentSerializer.gson().serialize(component))
                val handler = messagingServiceManager.getHandler(GlobalChatMessageHandler::class.java)
                handler?.send(messageData)
            }
        }
        if (simpleChat.settings.debug) simpleChat.logger.info("AsyncPlayerChatEvent took ${System.currentTimeMillis() - time}ms to execute!")
    }
}
