/*
 * Registers a command that looks up an online player and sends the sender FIND_RESPONSE with the
 * player's name, display name and current server.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.OnlineNMPlayerParser
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class CloudFindCommand {

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.find")
            .required("target", OnlineNMPlayerParser.onlineNMPlayerParser())
            .handler { context ->
                val sender: Sender = context.sender()
                // OnlineNMPlayerParser supplies the target, so the handler receives a Player
                // object directly.
                val target: Player = context.get("target")

                // "server" carries the server's display form, while "servername" carries the raw
                // server name.
                Message.FIND_RESPONSE.send(sender, mapOf(
                    "playername" to target.name,
                    "displayname" to target.displayName,
                    "server" to target.serverDisplay,
                    "servername" to target.server
                ).toTagResolver(true)
                )
            })
    }
}
