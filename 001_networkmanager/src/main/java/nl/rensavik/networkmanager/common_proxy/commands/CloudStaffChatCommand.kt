/*
 * Registers a player-only staff chat command with two modes. With a message, it posts a
 * StaffChatEvent carrying the sender and the text. Without a message, it toggles the sender's
 * staff chat flag and reports the new state. This handler does not deliver the message to anyone
 * itself.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.event.events.StaffChatEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser

class CloudStaffChatCommand(private val networkManager: NetworkManagerPluginBase) {
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val basePermission = "networkmanager.command.staffchat"

        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission(basePermission)
            .senderType(Player::class.java)
            .optional("message", StringParser.greedyStringParser())
            .handler { context ->
                val sender = context.sender()
                val messageOptional = context.optional<String>("message")

                if (messageOptional.isPresent) {
                    val message = messageOptional.get()
                    val staffChatEvent = StaffChatEvent(sender, message)
                    // Delivery is left to listeners of StaffChatEvent, and those listeners can
                    // cancel it.
                    networkManager.eventBus.post(staffChatEvent)
                    if (staffChatEvent.isCancelled) return@handler
                } else {
                    val playerSettings = sender.playerSettings
                    // The toggle only changes the local settings object; no update flag is set and
                    // nothing is published over messaging.
                    if (playerSettings.isStaffChat) {
                        playerSettings.isStaffChat = false
                        Message.STAFFCHAT_DISABLED.send(sender)
                    } else {
                        Message.STAFFCHAT_ENABLED.send(sender)
                        playerSettings.isStaffChat = true
                    }
                }
            })
    }
}
