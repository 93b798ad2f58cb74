/*
 * Registers a player-only command that toggles social spy for the sender. With the others
 * permission it toggles it for a named player instead. The flag is flipped in that player's
 * settings, which are then marked for update, and the sender gets a confirmation. In RedisBungee
 * mode the new value is also published through UpdatePlayerMessageHandler, tagged with this
 * server's id.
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

class CloudSocialSpyCommand(private val networkManager: NetworkManagerPluginBase) {
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.socialspy")
            .senderType(Player::class.java)
            .optional("target", NMPlayerParser.nmPlayerParser())
            .handler { context ->
                val sender = context.sender() as Player
                val target = context.optional<Player>("target")

                var targetPlayer = sender
                // Without the others permission, a given target is ignored without any message and
                // the sender's own setting is toggled.
                if (target.isPresent && sender.hasPermission("networkmanager.command.socialspy.others")) {
                    targetPlayer = target.get()
                }

                val settings = targetPlayer.playerSettings
                settings.isSocialSpy = !settings.isSocialSpy
                // isUpdate marks the settings as changed; flipping the flag alone does not set it.
                settings.isUpdate = true

                // The confirmation goes to the sender even when the toggled player is someone
                // else.
                if (targetPlayer.playerSettings.isSocialSpy) {
                    Message.SOCIALSPY_ENABLED.send(sender)
                } else {
                    Message.SOCIALSPY_DISABLED.send(sender)
                }

                // Only in RedisBungee mode is the change sent over messaging; otherwise it stays
                // in this proxy's settings object.
                if (networkManager.isRedisBungee) {
                    val data =
                        PlayerUpdateData(
                            targetPlayer.uuid,
                            PlayerUpdateData.Type.SOCIALSPY,
                            targetPlayer.playerSettings.isSocialSpy,
                            networkManager.bootstrap.serverId
                        )
                    val handler = networkManager.messagingServiceManager.getHandler(UpdatePlayerMessageHandler::class)
                    handler.send(data)
                }
            })
    }
}
