/*
 * Registers a player-only command that stores a chat log for a target player and tells the sender
 * the new log's id. The steps run in a fixed order: cooldown check, cancellable
 * ChatLogCreateEvent, cooldown start, database insert under a fresh UUID, then the confirmation
 * message. The first URL found in that message is attached to ChatLogCreatedEvent before it is
 * posted. Because the cooldown starts before the insert, a failed insert still leaves the cooldown
 * running.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.util.UUID
import java.util.regex.Pattern

import nl.rensavik.networkmanager.api.event.events.ChatLogCreateEvent
import nl.rensavik.networkmanager.api.event.events.ChatLogCreatedEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.Cooldown
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class CloudChatLogCommand(private val networkManager: NetworkManagerPluginBase) {
    private val url = Pattern.compile("(https?://(?:www\\.|(?!www))[a-zA-Z0-9][a-zA-Z0-9-]+[a-zA-Z0-9]\\.[^\\s]{2,}|www\\.[a-zA-Z0-9][a-zA-Z0-9-]+[a-zA-Z0-9]\\.[^\\s]{2,}|https?://(?:www\\.|(?!www))[a-zA-Z0-9]+\\.[^\\s]{2,}|www\\.[a-zA-Z0-9]+\\.[^\\s]{2,})", Pattern.CASE_INSENSITIVE)

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .senderType(Player::class.java)
            .permission("networkmanager.command.chatlog")
            .required("target", NMPlayerParser.nmPlayerParser())
            .handler { ctx ->
                val sender = ctx.sender() as Player
                val target = ctx.get<Player>("target")
                val cachedValues = networkManager.cacheManager.cachedValues

                // Check cooldown
                if (Cooldown.isInCooldown(sender.uuid, name)) {
                    // The cooldown is keyed by the sender's UUID plus the registered command name,
                    // so every alias shares one cooldown.
                    val cooldownTimeLeft = Cooldown.getTimeLeft(sender.uuid, name)
                    Message.CHATLOG_COOLDOWN.send(sender, mapOf("cooldown" to TimeUtils.getTimeString(sender, cooldownTimeLeft)))
                    return@handler
                }

                // Throws if the sender is not currently on a backend server.
                val senderServer = sender.server!!

                val chatLogEventPre = ChatLogCreateEvent(sender, target, senderServer)
                networkManager.eventBus.post(chatLogEventPre)
                // A listener that cancels the event stops the command before the cooldown starts,
                // so nothing is stored and the sender can retry at once.
                if (chatLogEventPre.isCancelled) return@handler

                // The cooldown length comes from the CHATLOG_COOLDOWN setting.
                val cooldown = Cooldown(sender.uuid, name, cachedValues.getInteger(Setting.CHATLOG_COOLDOWN))
                cooldown.start()

                // A failed insert ends the handler with no message to the sender.
                val uuid = createChatlog(sender.uuid, target.uuid, senderServer) ?: return@handler
                val message = networkManager.getMessage(sender, Message.CHATLOG_CREATED)
                    .replace("%id%", uuid.toString())

                val chatLogEvent = ChatLogCreatedEvent(sender, target, senderServer, uuid)

                // Only the first URL in the message is used, and the event's URL stays unset if
                // none matches.
                val matcher = url.matcher(message)
                if (matcher.find()) {
                    val chatLogUrl = matcher.group(1)
                    chatLogEvent.chatLogUrl = chatLogUrl
                }
                networkManager.eventBus.post(chatLogEvent)

                sender.sendMessage(message.parse())
            }
        )
    }

    /**
     * Generates a random UUID for the log and returns it only if the insert reports success,
     * otherwise null.
     */
    private fun createChatlog(creator: UUID, tracked: UUID, server: String): UUID? {
        val id = UUID.randomUUID()
        val result = networkManager.storage.dao.chatLogDao.insertChatLog(id, creator, tracked, server)
        return if (result) id else null
    }
}
