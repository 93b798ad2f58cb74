/*
 * Registers a command that shows a player's warnings a page at a time. The handler keeps only
 * punishments of type WARN whose UUID matches the target and orders them by time, latest first. It
 * passes them to sendPunishmentList without adding placeholders of its own.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.component.DefaultValue
import nl.rensavik.networkmanager.lib.cloud.parser.standard.IntegerParser

/**
 * Lists the warnings of a player, newest first, from the punishments cache.
 */
class CloudWarningsCommand(private val networkManager: NetworkManagerPluginProxyBase) {
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.warnings")
            .required("target", NMPlayerParser.nmPlayerParser())
            .optional("page", IntegerParser.integerParser(1), DefaultValue.constant(1))
            .handler { context ->
                val sender = context.sender()
                // The target is resolved by NMPlayerParser before the handler runs.
                val target = context.get<Player>("target")
                val page = context.get<Int>("page")

                // Both conditions must hold, so another player's warning or another punishment
                // type of this player is left out. An empty result makes the list show the
                // no-warnings message.
                val warnings = networkManager.cacheManager.cachedPunishments
                    .getPunishments { it.type == Punishment.Type.WARN && it.uuid == target.uuid }
                    .sortedByDescending { it.time }

                // name is passed on so the page buttons run "/<name> <target> <page>" under
                // whatever name the command was registered with.
                sendPunishmentList(networkManager, sender, target, page, name, warnings,
                    heading = "Warnings",
                    emptyMessage = "<gray>${target.name} has no warnings!",
                    rowFormat = "<gray>#<id> <gray>by <white><punisher> <gray>on <white><time><gray>: <white><reason>"
                )
            })
    }
}
