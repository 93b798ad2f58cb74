/*
 * Registers a player-only command that toggles command spy for the sender or for a chosen target.
 * The setting is flipped in the target's playerSettings, and the sender is told the new state.
 * When RedisBungee is active, the change is also published through the player-update messaging
 * handler.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser
import nl.rensavik.networkmanager.common.messaging.data.PlayerUpdateData
import nl.rensavik.networkmanager.common.messaging.handlers.UpdatePlayerMessageHandler
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class CloudCommandSpyCommand(private val networkManager: NetworkManagerPluginBase) {

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.commandspy")
            .senderType(Player::class.java)
            .optional("target", NMPlayerParser.nmPlayerParser())
            .handler { context ->
                val sender: Player = context.sender()
                val target = context.optional<Player>("target")
                // A target given without the ".others" permission is silently ignored, and the
                // sender's own setting is toggled instead.
                val targetPlayer = if (target.isPresent && sender.hasPermission("networkmanager.command.commandspy.others")) target.get() else sender

                targetPlayer.playerSettings.run {
                    // The flag is inverted, so false becomes true. isUpdate is set to true on the
                    // same settings object.
                    isCommandSpy = !isCommandSpy
                    isUpdate = true
                }
                if (targetPlayer.playerSettings.isCommandSpy) {
                    Message.COMMANDSPY_ENABLED.send(sender)
                } else {
                    Message.COMMANDSPY_DISABLED.send(sender)
                }

                if (networkManager.isRedisBungee) {
                    // The published update carries the new value after the toggle and this proxy's
                    // serverId.
                    val data = PlayerUpdateData(targetPlayer.uuid, PlayerUpdateData.Type.COMMANDSPY, targetPlayer.playerSettings.isCommandSpy, networkManager.bootstrap.serverId)
                    val handler = networkManager.messagingServiceManager.getHandler(UpdatePlayerMessageHandler::class)
                    handler.send(data)
                }
            })
    }
}
