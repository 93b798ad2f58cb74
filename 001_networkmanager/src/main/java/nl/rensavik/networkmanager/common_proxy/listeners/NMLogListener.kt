/*
 * Records chat and command activity on the proxy by subscribing handlers to the plugin's event bus
 * as soon as the listener is constructed. Admin, staff and player chat each become a ChatMessage
 * in the cached chat store, tagged with its chat type. The command event has two separate
 * subscribers. One relays commands to players watching with command spy, and the other writes them
 * to the cached command log. Each handler has its own ignore setting. Every handler returns early
 * for cancelled events.
 */
package nl.rensavik.networkmanager.common_proxy.listeners

import java.time.Instant
import nl.rensavik.networkmanager.api.event.events.AdminChatEvent
import nl.rensavik.networkmanager.api.event.events.PlayerChatEvent
import nl.rensavik.networkmanager.api.event.events.PlayerCommandExecuteEvent
import nl.rensavik.networkmanager.api.event.events.StaffChatEvent
import nl.rensavik.networkmanager.api.models.chat.ChatMessage
import nl.rensavik.networkmanager.api.models.commandlog.ExecutedCommand
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.values.Command
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase

class NMLogListener(private val plugin: NetworkManagerPluginProxyBase) {

    /**
     * All five handlers share priority 100. Because the spy and log handlers are separate
     * subscriptions, an ignore entry or exemption in one does not stop the other.
     */
    init {
        plugin.eventBus.subscribe(AdminChatEvent::class.java, ::onAdminChat, 100)
        plugin.eventBus.subscribe(StaffChatEvent::class.java, ::onStaffChat, 100)
        plugin.eventBus.subscribe(PlayerChatEvent::class.java, ::onPlayerChat, 100)
        plugin.eventBus.subscribe(PlayerCommandExecuteEvent::class.java, ::onPlayerCommandExecute, 100)
        plugin.eventBus.subscribe(PlayerCommandExecuteEvent::class.java, ::onPlayerCommandLog, 100)
    }

    fun onAdminChat(event: AdminChatEvent) {
        if (event.isCancelled) return
        val player = event.sender
        // A ChatMessage needs the sender's current server, so a player not yet on a server is
        // silently left out of the chat log.
        val server = player.server ?: return
        val cachedChat = plugin.cacheManager.cachedChat
        cachedChat.addMessage(
            ChatMessage(
                player.uuid,
                ChatMessage.ChatType.ADMINCHAT,
                server,
                event.message,
                player.ip,
                System.currentTimeMillis()
            )
        )
    }

    fun onStaffChat(event: StaffChatEvent) {
        if (event.isCancelled) return
        val player = event.sender
        val server = player.server ?: return
        val cachedChat = plugin.cacheManager.cachedChat
        cachedChat.addMessage(
            ChatMessage(
                player.uuid,
                ChatMessage.ChatType.STAFFCHAT,
                server,
                event.message,
                player.ip,
                System.currentTimeMillis()
            )
        )
    }

    /**
     * Same flow as admin and staff chat, tagged CHAT; the timestamp is epoch milliseconds taken
     * when the event is handled.
     */
    fun onPlayerChat(event: PlayerChatEvent) {
        if (event.isCancelled) return
        val player = event.player
        val server = player.server ?: return
        val cachedChat = plugin.cacheManager.cachedChat
        cachedChat.addMessage(
            ChatMessage(
                player.uuid,
                ChatMessage.ChatType.CHAT,
                server,
                event.message,
                player.ip,
                System.currentTimeMillis()
            )
        )
    }

    fun onPlayerCommandExecute(event: PlayerCommandExecuteEvent) {
        if (event.isCancelled) return
        // An empty command is neither relayed nor logged.
        if (event.command.isEmpty()) return

        val player = event.player

        val cachedValues = plugin.cacheManager.cachedValues
        val cachedPlayers = plugin.cacheManager.cachedPlayers

        // The exemption and ignore checks below only run when command spy is enabled, so disabling
        // it skips all relaying.
        if (cachedValues.getBoolean(Command.COMMANDSPY_ENABLED)) {
            val ignoredListStr = cachedValues.getString(Setting.COMMANDSPY_IGNORE)
            // Entries must be separated by exactly a comma and a space; empty entries, such as the
            // one an empty setting gives, are dropped.
            val ignoredList = ignoredListStr.split(", ").filter { it.isNotEmpty() }

            // Exempt senders are never relayed, whatever the ignore list contains.
            if (player.hasPermission("networkmanager.commandspy.exempt")) {
                return
            }

            val command = event.commandWithSlash.trim()

            // Case-insensitive prefix match against the trimmed command including its slash. An
            // entry "/login" matches "/LOGIN pass" and also "/loginx", while an entry written
            // without the slash never matches.
            if (ignoredList.any { command.startsWith(it, true) }) {
                return
            }

            // Watchers are every cached player with command spy on, except the sender.
            cachedPlayers.players.values.asSequence()
                .filter { it.playerSettings.isCommandSpy }
                .filter { it != player }
                .forEach {
                    val message = Message.COMMANDSPY_FORMAT as TranslatableMessage
                    // Unlike the log handler, this one does not require a server, so the server
                    // placeholder may be null. The command placeholder is the untrimmed text.
                    it.sendMessage(
                        message,
                        mapOf(
                            "sender" to player.displayName,
                            "sendername" to player.name,
                            "server" to player.server,
                            "command" to event.commandWithSlash
                        )
                    )
                }
        }
    }

    /**
     * Logging has no enabled check here and uses its own ignore setting, with the same prefix rule
     * as the spy handler.
     */
    fun onPlayerCommandLog(event: PlayerCommandExecuteEvent) {
        if (event.isCancelled) return

        if (event.command.isEmpty()) return

        val player = event.player
        val server = player.server ?: return

        val cachedValues = plugin.cacheManager.cachedValues

        val ignoredList = cachedValues.getString(Setting.COMMAND_LOG_IGNORE_COMMANDS).split(", ").filter { it.isNotEmpty() }
        val command = event.commandWithSlash.trim()

        if (ignoredList.any { command.startsWith(it, true) }) {
            return
        }

        val cachedCommand = plugin.cacheManager.cachedCommand
        // The stored command is the untrimmed text. The prefix test used the trimmed form.
        cachedCommand.addExecutedCommand(
            ExecutedCommand(
                player.uuid,
                event.commandWithSlash,
                server,
                player.ip,
                Instant.now()
            )
        )
    }
}
