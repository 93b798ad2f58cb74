/*
 * Registers a player-only command that tells the player which server they are on, using the
 * display name of that server.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.lib.cloud.CommandManager

class CloudWhereAmiCommand {
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        val basePermission = "networkmanager.command.whereami"
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission(basePermission)
            .senderType(Player::class.java)
            .handler { context ->
                val player = context.sender() as Player
                val serverDisplayName = player.serverDisplay
                // All three placeholders receive the same serverDisplay value, so a
                // WHEREAMI_RESPONSE template gets the same text from server, servername or
                // serverdisplayname.
                Message.WHEREAMI_RESPONSE.send(
                    player,
                    mapOf(
                        "server" to serverDisplayName,
                        "servername" to player.serverDisplay,
                        "serverdisplayname" to player.serverDisplay
                    )
                )
            })
    }
}
