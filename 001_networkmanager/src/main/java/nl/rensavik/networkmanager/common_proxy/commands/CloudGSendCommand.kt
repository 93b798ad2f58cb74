/*
 * Registers a permission-guarded command that sends an online player to a server group. Both
 * arguments are resolved by their parsers before the handler runs. The outcome is reported to the
 * sender only when the connect callback fires.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMServerGroupParser
import nl.rensavik.networkmanager.common.commands.cloud.parsers.OnlineNMPlayerParser
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class CloudGSendCommand {

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(
            commandManager.commandBuilder(name, *aliases)
                .permission("networkmanager.command.gsend")
                .required("target", OnlineNMPlayerParser.onlineNMPlayerParser())
                .required("servergroup", NMServerGroupParser.nmServerGroupParser())
                .handler { context ->
                    val sender = context.sender()
                    val target = context.get<Player>("target")
                    val serverGroup = context.get<ServerGroup>("servergroup")
                    // Which server in the group is picked is left to connect. The callback reports
                    // it as `server`, and both messages name it.
                    target.connect(serverGroup) { result, server, error ->
                        if (result) {
                            sender.sendRichMessage("<gray>Successfully sent ${target.name} to ${serverGroup.groupName} -> ${server.serverName}")
                        } else if (error != null) {
                            sender.sendRichMessage("<gray>Failed to send ${target.name} to ${serverGroup.groupName} -> ${server.serverName} (${error.localizedMessage})")
                        }
                    }
                }
        )
    }

}
