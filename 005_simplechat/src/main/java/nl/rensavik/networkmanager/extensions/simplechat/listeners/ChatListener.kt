/*
 * Takes over chat delivery: once a format and a network player are found for the sender, it
 * cancels the Bukkit event and sends the formatted component itself to the console, to local
 * recipients and, when global chat is on, to other servers. If chat needs permission, senders
 * without it are silenced and only holders receive messages. With no format or no network player
 * it returns without cancelling, so normal chat delivery goes ahead. It depends on earlier
 * listeners, such as the move check, cancelling first, because a cancelled event is left untouched
 * here.
 */
package nl.rensavik.networkmanager.extensions.simplechat.listeners

import nl.rensavik.networkmanager.common.messaging.data.MessageData
import nl.rensavik.networkmanager.extensions.simplechat.SimpleChat
import nl.rensavik.networkmanager.extensions.simplechat.messaging.GlobalChatMessageHandler
import nl.rensavik.networkmanager.shaded.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent

class ChatListener(private val simpleChat: SimpleChat) : Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onChatHighest(event: AsyncPlayerChatEvent) {
        // Read before any check so the debug log at the end measures the whole handler.
        val time = System.currentTimeMillis()
        if (event.isCancelled) return
        val bukkitPlayer = event.player
        val settings = simpleChat.settings
        val chatRequirePermission = settings.chatRequirePermission
        if (chatRequirePermission && !bukkitPlayer.hasPermission("simplechat.use-chat")) {
            event.isCancelled = true
            return
        }

        val format = settings.getFormat(bukkitPlayer) ?: return

        val networkPlayer = simpleChat.networkManager.getPlayer(bukkitPlayer.uniqueId) ?: return
        // Cancelled only here, after the format and player lookups have succeeded; every earlier
        // return leaves the event for normal chat.
        event.isCancelled = true

        val component = simpleChat.textUtils.buildFormat(networkPlayer, format, event.message)

        //Console
        simpleChat.platform.sendConsoleMessage(component)

        //Local players (this server)
        var recipients = event.recipients
        if (chatRequirePermission) {
            // Makes a new set, so from here on it is a filtered copy of the event's recipients
            // rather than the event's own set.
            recipients = recipients.filter { bukkitPlayer -> bukkitPlayer.hasPermission("simplechat.use-chat") }.toMutableSet()
        }
        recipients.forEach { simpleChat.platform.sendPlayerMessage(it, component) }
        // Clears whichever set was iterated: the event's own set, or the filtered copy when
        // permission is required.
        recipients.clear()

        // Other servers via the messaging service
        if (settings.globalChatEnabled && !simpleChat.localChatPlayers.contains(networkPlayer.uuid)) {
            // Players in the local-chat set are skipped, so their messages stay on this server.
            val messagingServiceManager = simpleChat.networkManager.messagingServiceManager
            if (messagingServiceManager.hasService()) {
                val serverName = simpleChat.networkManager.serverName
                // Carries the component as Gson JSON along with this server's name.
                val messageData = MessageData(serverName, GsonComponentSerializer.gson().serialize(component))
                // The safe cast yields null if the registered handler has another type, and then
                // nothing is sent.
                val handler = messagingServiceManager.getHandler(GlobalChatMessageHandler::class.java) as? GlobalChatMessageHandler
                handler?.send(messageData)
            }
        }

        if (simpleChat.settings.debug) {
            simpleChat.logger.info("AsyncPlayerChatEvent took ${System.currentTimeMillis() - time}ms to execute!")
        }
    }
}
