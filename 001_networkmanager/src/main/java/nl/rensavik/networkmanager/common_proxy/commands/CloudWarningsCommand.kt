package nl.rensavik.networkmanager.common_proxy.commands

import java.text.SimpleDateFormat
import java.util.Date

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.cloud.parsers.NMPlayerParser
import nl.rensavik.networkmanager.common.utils.AdventurePagination
import nl.rensavik.networkmanager.common.utils.Methods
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
                val target = context.get<Player>("target")
                val page = context.get<Int>("page")

                val warnings = networkManager.cacheManager.cachedPunishments
                    .getPunishments { it.type == Punishment.Type.WARN && it.uuid == target.uuid }
                    .sortedByDescending { it.time }

                val sdf = SimpleDateFormat(networkManager.getMessage(sender, Message.DATETIME_FORMAT))
                val rows = warnings.map { warning ->
                    val placeholders = Methods.getPunishmentPlaceholdersMapped(warning, sender.language) + mapOf(
                        "id" to warning.id.toString(),
                        "time" to sdf.format(Date(warning.time))
                    )
                    "<gray>#<id> <gray>by <white><punisher> <gray>on <white><time><gray>: <white><reason>"
                        .parse(placeholders.toTagResolver(true))
                }

                val render = AdventurePagination(networkManager, sender, emptyMessage = "<gray>${target.name} has no warnings!").paginationBuilder
                    .build(
                        Component.text("Warnings of ${target.name} (${warnings.size})", NamedTextColor.RED),
                        { component: Component?, index: Int ->
                            listOf(
                                component ?: (Component.text("${index + 1}. ").color(NamedTextColor.YELLOW) as TextComponent).content("ERR?")
                                    .color(NamedTextColor.RED)
                            )
                        },
                        { otherPage -> "/$name ${target.realName} $otherPage" }
                    ).render(rows, page)

                for (p in render) {
                    sender.sendMessage(p)
                }
            })
    }
}
