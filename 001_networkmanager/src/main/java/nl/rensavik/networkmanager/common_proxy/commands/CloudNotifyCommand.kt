/*
 * Registers the notify command for players only, in three variants. The staffchat variant toggles
 * notifyStaffChat, the adminchat variant toggles notifyAdminChat and the default variant toggles
 * isNotify in a player's settings, each reporting the new state to the sender. Each variant
 * accepts an optional target, but the target is used only when the sender holds the notify.others
 * permission; otherwise the toggle silently applies to the sender. Only the default variant also
 * marks the settings with isUpdate.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import net.kyori.adventure.text.minimessage.tag.resolver.Formatter

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser
import nl.rensavik.networkmanager.lib.cloud.CommandManager

/**
 * Holds no state; all behaviour is registered through the handlers.
 */
class CloudNotifyCommand {
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        // Because of the Player sender type, every variant below rejects console senders before a
        // handler runs.
        val builder = commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.notify")
            .senderType(Player::class.java)

        // Notify staffchat
        commandManager.command(
            builder
                .literal("staffchat")
                .optional("target", NMPlayerParser.nmPlayerParser())
                .handler { context ->
                    val sender = context.sender() as Player
                    val target = context.optional<Player>("target")
                    var targetPlayer: Player = sender
                    // Without the others permission, a supplied target is ignored and no message
                    // says so.
                    if (target.isPresent && sender.hasPermission("networkmanager.command.notify.others")) {
                        targetPlayer = target.get()
                    }

                    // Flips the current value, so running the command twice returns to the
                    // original state.
                    targetPlayer.playerSettings.notifyStaffChat = !targetPlayer.playerSettings.notifyStaffChat
                    // booleanChoice exposes the new state as a "state" placeholder, letting the
                    // message choose its text by true or false.
                    val state = Formatter.booleanChoice("state", targetPlayer.playerSettings.notifyStaffChat)
                    Message.NOTIFY_STAFFCHAT.send(sender, state)
                }
        )

        // Notify adminchat
        commandManager.command(
            builder
                .literal("adminchat")
                .optional("target", NMPlayerParser.nmPlayerParser())
                .handler { context ->
                    val sender = context.sender() as Player
                    val target = context.optional<Player>("target")
                    var targetPlayer: Player = sender
                    if (target.isPresent && sender.hasPermission("networkmanager.command.notify.others")) {
                        targetPlayer = target.get()
                    }

                    targetPlayer.playerSettings.notifyAdminChat = !targetPlayer.playerSettings.notifyAdminChat
                    val state = Formatter.booleanChoice("state", targetPlayer.playerSettings.notifyAdminChat)
                    Message.NOTIFY_ADMINCHAT.send(sender, state)
                }
        )

        // Default
        commandManager.command(
            builder
                .optional("target", NMPlayerParser.nmPlayerParser())
                .handler { context ->
                    val sender = context.sender() as Player
                    val target = context.optional<Player>("target")
                    var targetPlayer: Player = sender
                    if (target.isPresent && sender.hasPermission("networkmanager.command.notify.others")) {
                        targetPlayer = target.get()
                    }

                    targetPlayer.playerSettings.isNotify = !targetPlayer.playerSettings.isNotify
                    // Only this variant sets isUpdate after toggling; the staffchat and adminchat
                    // toggles leave it unchanged.
                    targetPlayer.playerSettings.isUpdate = true

                    // The confirmation goes to the sender even when a different target was
                    // toggled.
                    if (targetPlayer.playerSettings.isNotify) {
                        Message.NOTIFY_ENABLED.send(sender)
                    } else {
                        Message.NOTIFY_DISABLED.send(sender)
                    }
                }
        )
    }
}
