/*
 * Runs a player-only private message command on the proxy. The handler checks, in a fixed order,
 * the sender's toggle, self-messaging, server restriction, vanish, the target's toggle and ignore
 * list, and a blank message; the first check that fails tells the sender and stops. A message that
 * passes fires a PrivateMessageEvent that listeners can cancel. If it isn't cancelled, both
 * players' reply names are set and the message goes into proxy chat history. One placeholder map
 * built from both players then formats the copies for the sender, the target (directly, or through
 * the messaging service under RedisBungee) and any social spies.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import net.kyori.adventure.text.Component

import nl.rensavik.networkmanager.api.event.events.PrivateMessageEvent
import nl.rensavik.networkmanager.api.models.chat.ChatMessage
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parseLegacy
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.commands.cloud.parsers.OnlineNMPlayerParser
import nl.rensavik.networkmanager.common.messaging.data.MsgMessageData
import nl.rensavik.networkmanager.common.messaging.handlers.MsgMessageHandler
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.common_proxy.managers.AbstractProxyCacheManager
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser

class CloudMsgCommand(private val networkManager: NetworkManagerPluginBase) {

    /**
     * Registers the command under name and every alias. senderType(Player) makes the framework
     * accept only players, so the handler's cast of the sender to Player holds.
     */
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.msg")
            .senderType(Player::class.java)
            .required("target", OnlineNMPlayerParser.onlineNMPlayerParser())
            .required("message", StringParser.greedyStringParser())
            .handler { context ->
                val sender = context.sender() as Player
                // The target comes from OnlineNMPlayerParser, and the message is the whole rest of
                // the input from the greedy string parser.
                val target = context.get("target") as Player
                val message = context.get("message") as String
                val cachedValues = networkManager.cacheManager.cachedValues

                if (!sender.playerSettings.isMsg) {
                    Message.MSG_DISABLED.send(sender)
                    return@handler
                }

                if (sender == target) {
                    sender.sendMessage(Message.MSG_YOURSELF)
                    return@handler
                }

                // The setting is compared without regard to case, so "global" or "GLOBAL" allows
                // messaging across servers. Any other value limits messaging to the sender's own
                // server unless the sender holds networkmanager.msg.*.
                val global = cachedValues.getString(Setting.MSG_TARGET_RESTRICTION).equals("global", true)
                if (!global && !sender.hasPermission("networkmanager.msg.*") && sender.server != target.server) {
                    // A target on another server gets the same TARGET_OFFLINE reply as a vanished
                    // target.
                    Message.TARGET_OFFLINE.send(sender, mapOf("playername" to target.name))
                    return@handler
                }

                if (target.vanished && !sender.hasPermission("networkmanager.msg.bypass.vanish")) {
                    Message.TARGET_OFFLINE.send(sender, mapOf("playername" to target.name))
                    return@handler
                }

                if (!target.playerSettings.isMsg && !sender.hasPermission("networkmanager.msgtoggle.bypass")) {
                    sender.sendMessage(Message.MSG_DISABLED_TARGET, mapOf("playername" to target.name, "displayname" to target.displayName))
                    return@handler
                }

                if (target.playerSettings.isPlayerIgnored(sender) && !sender.hasPermission("networkmanager.ignore.exempt")) {
                    sender.sendMessage(Message.MSG_CANT_IGNORE, mapOf("playername" to target.name, "displayname" to target.displayName))
                    return@handler
                }

                // Since isBlank is also true for an empty string, both "" and "   " get the
                // MSG_COMMAND reply.
                if (message.isEmpty() || message.isBlank()) {
                    Message.MSG_COMMAND.send(sender)
                    return@handler
                }

                // The event goes out before any state changes or delivery, so a listener that
                // cancels it leaves the reply names and chat history as they were.
                val event = PrivateMessageEvent(sender, target, message, false)
                networkManager.eventBus.post(event)
                val formattedMessage = message.parseLegacy()
                if (event.isCancelled) {
                    return@handler
                }

                // Each player's replyRecipientName now holds the other's name.
                sender.replyRecipientName = target.name
                target.replyRecipientName = sender.name

                // Chat history is only kept by the proxy cache manager
                (networkManager.cacheManager as AbstractProxyCacheManager).cachedChat.addMessage(
                    ChatMessage(
                        sender.uuid,
                        ChatMessage.ChatType.PM,
                        sender.server!!,
                        "${target.name} $message",
                        sender.ip,
                        System.currentTimeMillis()
                    )
                )

                // All recipients share one placeholder set, so the sender, receiver and spy
                // formats see the same values.
                val placeholders = getPlaceholders(sender, target, formattedMessage).toTagResolver(true)
                sender.sendMessage(Message.MSG_SENDER, placeholders)
                // With RedisBungee the target may be on another proxy, so MsgMessageHandler
                // receives both UUIDs and the raw message text rather than the formatted
                // component.
                if (networkManager.isRedisBungee) {
                    val data = MsgMessageData(sender.uuid, target.uuid, message)

                    val handler = networkManager.messagingServiceManager.getHandler(MsgMessageHandler::class)
                    handler.send(data)
                } else {
                    target.sendMessage(Message.MSG_RECEIVER, placeholders)
                }

                // Social spy copies go only to online players with social spy on. The sender and
                // target are left out, so neither gets the message twice.
                networkManager.cacheManager.cachedPlayers.players.values
                    .filter { it.playerSettings.isSocialSpy }
                    .filter { it.isOnline }
                    .forEach {
                        if (it != sender && it != target)
                            it.sendMessage(Message.SOCIALSPY_FORMAT, placeholders)
                    }
            })
    }

    /**
     * Maps each placeholder key to its value. The server names may be null, which is why the value
     * type is Any?.
     */
    private fun getPlaceholders(sender: Player, receiver: Player, textMessage: Component): Map<String, Any?> {
        return mapOf(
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

}
