/*
 * Registers a ping command that takes an optional online player as its target. With a target, a
 * sender holding either the ping-others or the admin permission gets PING_OTHER parsed against
 * that target. Without those permissions, a player sees their own ping instead, while a non-player
 * receives PING_COMMAND. Without a target, only players get a reply.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.OnlineNMPlayerParser
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class CloudPingCommand(
    private val networkManager: NetworkManagerPluginBase
) {

    fun registerCommands(
        commandManager: CommandManager<Sender>,
        name: String,
        vararg aliases: String
    ) {
        commandManager.command(
            commandManager.commandBuilder(name, *aliases)
                .permission("networkmanager.command.ping")
                .optional("target", OnlineNMPlayerParser.onlineNMPlayerParser())
                .handler { context ->
                    val sender = context.sender()
                    val targetOptional = context.optional<Player>("target")
                    if (targetOptional.isPresent) {
                        val target = targetOptional.get()

                        // Either of the two permissions is enough to view another player's ping.
                        if (sender.anyPermission("networkmanager.ping.others", "networkmanager.admin")) {
                            sender.sendMessage(networkManager.getMessage(sender, Message.PING_OTHER).parse(target))
                        } else {
                            if (sender !is Player) {
                                Message.PING_COMMAND.send(sender)
                                return@handler
                            }
                            // A player who lacks permission is not refused but is shown their own
                            // ping instead.
                            sender.sendMessage(Message.PING)
                        }
                    } else {
                        // Console and other non-player senders get no output when they give no
                        // target.
                        if (sender !is Player) return@handler
                        sender.sendMessage(Message.PING)
                    }
                }
        )
    }
}
