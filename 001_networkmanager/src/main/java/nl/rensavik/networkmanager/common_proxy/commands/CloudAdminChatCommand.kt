/*
 * Registers a player-only admin chat command with the Cloud command manager. When a message is
 * given, it wraps the sender and text in an AdminChatEvent and posts it on the plugin's event bus.
 * When no message is given, it flips the player's admin chat setting and sends the matching
 * enabled or disabled notice.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.event.events.AdminChatEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser

class CloudAdminChatCommand(private val networkManager: NetworkManagerPluginBase) {
    @Suppress("UNCHECKED_CAST", "DuplicateCondition")
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val basePermission = "networkmanager.command.adminchat"

        // The greedy parser takes the rest of the input as one message. Restricting the sender
        // type to Player is what lets the handler cast the sender without a check.
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission(basePermission)
            .senderType(Player::class.java)
            .optional("message", StringParser.greedyStringParser())
            .handler { context ->
                val sender = context.sender() as Player
                val messageOptional = context.optional<String>("message")
                if (messageOptional.isPresent) {
                    val message = messageOptional.get()
                    val adminChatEvent = AdminChatEvent(sender, message)
                    // Listeners on the event bus handle the message; this handler sends nothing
                    // itself.
                    networkManager.eventBus.post(adminChatEvent)
                    if (adminChatEvent.isCancelled) {
                        return@handler
                    }

                    return@handler
                }

                // Without a message the command toggles admin chat mode
                if (sender.playerSettings.isAdminChat) {
                    sender.playerSettings.isAdminChat = false
                    Message.ADMINCHAT_DISABLED.send(sender)
                } else {
                    Message.ADMINCHAT_ENABLED.send(sender)
                    sender.playerSettings.isAdminChat = true
                }
            }
        )
    }
}
