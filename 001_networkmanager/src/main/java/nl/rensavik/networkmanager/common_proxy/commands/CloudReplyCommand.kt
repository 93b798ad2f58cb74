/*
 * Registers a player-only reply command that sends a private message to the player named in the
 * sender's stored reply recipient. The handler checks in order that the recipient is known and
 * online, on the same server unless messaging is global, that both players allow messages, that
 * the message is not blank, and that the sender is not ignored. It then posts a
 * PrivateMessageEvent that listeners may cancel. If the event is not cancelled, both players'
 * reply recipients are updated and the message is logged to the chat cache. It is then delivered
 * directly or through the messaging service, and echoed to the sender and to social spies.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import nl.rensavik.networkmanager.api.event.events.PrivateMessageEvent
import nl.rensavik.networkmanager.api.models.chat.ChatMessage
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parseLegacy
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.messaging.data.MsgMessageData
import nl.rensavik.networkmanager.common.messaging.handlers.MsgMessageHandler
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.common_proxy.managers.AbstractProxyCacheManager
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.context.CommandContext
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser.greedyStringParser

class CloudReplyCommand(private val networkManager: NetworkManagerPluginBase) {

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(
            commandManager.commandBuilder(name, *aliases)
                .senderType(Player::class.java)
                .required("message", greedyStringParser())
                .handler { context: CommandContext<Player> ->
                    val sender = context.sender()
                    val message = context.get<String>("message")
                    val cachedValues = networkManager.cacheManager.cachedValues

                    // This is null when the sender has no one to reply to yet.
                    val targetNameSender = sender.replyRecipientName
                    if (targetNameSender == null) {
                        Message.REPLY_NO_TARGET.send(sender)
                        return@handler
                    }

                    // Only a player already loaded in the cache can be found here. When the target
                    // is missing or offline, both reply links are cleared so a later reply does
                    // not retry the stale name.
                    val target = networkManager.cacheManager.cachedPlayers.getIfLoaded(targetNameSender)
                    if (target == null || !networkManager.isPlayerOnline(target.uuid, true)) {
                        Message.TARGET_OFFLINE.send(sender, mapOf("playername" to targetNameSender))
                        sender.replyRecipientName = null
                        if (target != null) {
                            target.replyRecipientName = null
                        }
                        return@handler
                    }

                    // Any setting other than "global" (in any letter case) limits replies to the
                    // same server. A target on another server is then reported as offline.
                    val globalMsgEnabled: Boolean = cachedValues.getString(Setting.MSG_TARGET_RESTRICTION)
                        .equals("global", ignoreCase = true)
                    if (!globalMsgEnabled && sender.server != target.server) {
                        Message.TARGET_OFFLINE.send(sender, mapOf("playername" to target.userName))
                        return@handler
                    }

                    // The sender's own message toggle has no bypass permission.
                    if (!sender.playerSettings.isMsg) {
                        Message.MSG_DISABLED.send(sender)
                        return@handler
                    }

                    // Unlike the sender's toggle, the target's disabled messages can be bypassed
                    // with networkmanager.msgtoggle.bypass.
                    if (!target.playerSettings.isMsg && !sender.hasPermission("networkmanager.msgtoggle.bypass")) {
                        sender.sendMessage(
                            Message.MSG_DISABLED_TARGET,
                            mapOf("playername" to target.name, "displayname" to target.displayName)
                        )
                        return@handler
                    }

                    // A blank message sends REPLY_COMMAND instead of delivering anything.
                    if (message.isBlank()) {
                        Message.REPLY_COMMAND.send(sender)
                        return@handler
                    }

                    if (target.playerSettings.isPlayerIgnored(sender) && !sender.hasPermission("networkmanager.ignore.exempt")) {
                        sender.sendMessage(
                            Message.MSG_CANT_IGNORE,
                            mapOf("playername" to target.name, "displayname" to target.displayName)
                        )
                        return@handler
                    }

                    // The event is posted before any state changes, so a cancelling listener
                    // leaves the reply links and chat cache untouched.
                    val msgEvent = PrivateMessageEvent(sender, target, message, true)
                    networkManager.eventBus.post(msgEvent)

                    // The legacy-formatted text is parsed once and reused as the message
                    // placeholder for the receiver, the sender and social spies.
                    val textMessage: TextComponent = message.parseLegacy()
                    if (msgEvent.isCancelled) {
                        return@handler
                    }

                    // Linking the players both ways lets either one reply next. The chat cache
                    // entry stores the target's name, a space, then the raw message, and requires
                    // the sender's server to be non-null.
                    sender.replyRecipientName = target.name
                    target.replyRecipientName = sender.name
                    (networkManager.cacheManager as AbstractProxyCacheManager).cachedChat.addMessage(
                        ChatMessage(
                            sender.uuid,
                            ChatMessage.ChatType.PM,
                            sender.server!!,
                            target.name + " " + message,
                            sender.ip,
                            System.currentTimeMillis()
                        )
                    )

                    // One tag resolver is built from getPlaceholders and shared by every message
                    // sent below.
                    val placeholders = getPlaceholders(sender, target, textMessage).toTagResolver(true)
                    // Without RedisBungee, the target receives REPLY_RECEIVER directly on this
                    // proxy.
                    if (!networkManager.isRedisBungee) {
                        target.sendMessage(Message.REPLY_RECEIVER, placeholders)
                    } else {
                        // With RedisBungee the receiver is reached through the messaging service
                        val data = MsgMessageData(sender.uuid, target.uuid, message)
                        // Only the two UUIDs and the raw message text are sent, not the resolved
                        // placeholders.
                        networkManager.messagingServiceManager.getHandler(MsgMessageHandler::class).send(data)
                    }
                    // The sender's confirmation is sent on both delivery paths.
                    sender.sendMessage(Message.REPLY_SENDER, placeholders)

                    networkManager.cacheManager.cachedPlayers.players.values.filter { it.playerSettings.isSocialSpy }
                        .forEach {
                            // Spies are taken from all cached players, and the sender and target
                            // are skipped so neither gets a duplicate copy.
                            if (it != sender && it != target) it.sendMessage(Message.SOCIALSPY_FORMAT, placeholders)
                        }
                })
    }

    /**
     * Display names fill sender and receiver, and plain names fill the _name keys. Server display
     * components and raw server names are likewise kept under separate keys, and message holds the
     * parsed component.
     */
    private fun getPlaceholders(sender: Player, receiver: Player, textMessage: Component): Map<String, *> {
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
