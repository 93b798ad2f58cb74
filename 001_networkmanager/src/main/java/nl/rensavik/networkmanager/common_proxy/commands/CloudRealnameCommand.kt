/*
 * Registers a command that shows the sender a target player's name, display name, and nickname
 * (falling back to the username), with the target parsed by onlineNMPlayerParser.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.OnlineNMPlayerParser.Companion.onlineNMPlayerParser
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.context.CommandContext

class CloudRealnameCommand {

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(
            commandManager.commandBuilder(name, *aliases)
                .permission("networkmanager.command.realname")
                .required("target", onlineNMPlayerParser())
                .handler { context: CommandContext<Sender> ->
                    val sender = context.sender()
                    // The three values fill the playername, displayname and nickname placeholders
                    // of REALNAME_RESPONSE.
                    val target = context.get<Player>("target")
                    Message.REALNAME_RESPONSE.send(
                        sender, mapOf(
                            "playername" to target.name,
                            "displayname" to target.displayName,
                            "nickname" to target.nicknameOrUserName
                        )
                    )
                })
    }

}
