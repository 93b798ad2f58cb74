/*
 * Builds a player-only "msgtoggle" command that turns a player's msg setting on or off. The
 * handler picks the player to change, then either sets the flag to the given boolean or flips it.
 * It confirms the result to the sender. If a messaging service is available, it also sends the
 * change as a PlayerUpdateData through UpdatePlayerMessageHandler.
 */
package nl.rensavik.networkmanager.common.commands.cloud

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser
import nl.rensavik.networkmanager.common.messaging.data.PlayerUpdateData
import nl.rensavik.networkmanager.common.messaging.handlers.UpdatePlayerMessageHandler
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.parser.standard.BooleanParser

class CloudMsgToggleCommand(private val networkManager: NetworkManagerPluginBase) {

    /**
     * Both arguments are optional, so the bare command flips the sender's own setting.
     */
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.msgtoggle")
            .senderType(nl.rensavik.networkmanager.api.models.player.Player::class.java)
            .optional("target", NMPlayerParser.nmPlayerParser())
            .optional("toggle", BooleanParser.booleanParser())
            .handler { context ->
                val sender: nl.rensavik.networkmanager.api.models.player.Player = context.sender() as nl.rensavik.networkmanager.api.models.player.Player
                val target = context.optional<Player>("target")
                val bool = context.optional<Boolean>("toggle")

                // A target is used only if the sender holds the ".others" permission; without it
                // the command quietly acts on the sender, even when a target was given.
                val targetPlayer = when {
                    target.isPresent && sender.hasPermission("networkmanager.command.msgtoggle.others") -> target.get()
                    else -> sender
                }
                val settings = targetPlayer.playerSettings
                // An explicit toggle value wins; with none given the flag is inverted, e.g. isMsg
                // true becomes false.
                settings.isMsg = bool.orElse(!settings.isMsg)
                settings.isUpdate = true
                // The confirmation always goes to the sender, even when another player's setting
                // was changed.
                if (targetPlayer.playerSettings.isMsg) {
                    Message.MSG_ENABLED.send(sender)
                } else {
                    Message.MSG_DISABLED.send(sender)
                }

                // Without a messaging service the change stays local; with one, the message
                // carries the player's UUID, the new value and this server's id.
                if (networkManager.messagingServiceManager.hasService()) {
                    val data = PlayerUpdateData(targetPlayer.uuid, PlayerUpdateData.Type.MSG_TOGGLE, targetPlayer.playerSettings.isMsg, networkManager.bootstrap.serverId)
                    val handler: UpdatePlayerMessageHandler = networkManager.messagingServiceManager.getHandler(UpdatePlayerMessageHandler::class)
                    handler.send(data)
                }
            })
    }
}
