/*
 * Registers one command that gathers every active ban from the punishments cache and shows it a
 * page at a time, newest first. The handler filters the cache with the banTypes set and turns each
 * ban into one rich-text row from the shared punishment placeholders plus its id and a formatted
 * time. It then hands the rows and the requested page to AdventurePagination, whose output lines
 * are sent one by one. Nothing is kept between runs; each run reads the cache afresh.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.text.SimpleDateFormat
import java.util.Date

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor

import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.utils.AdventurePagination
import nl.rensavik.networkmanager.common.utils.Methods
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.component.DefaultValue
import nl.rensavik.networkmanager.lib.cloud.parser.standard.IntegerParser

/**
 * Lists the active bans of every player, newest first, from the punishments cache.
 */
class CloudBanListCommand(private val networkManager: NetworkManagerPluginProxyBase) {
    /**
     * Every ban type, global and per server, IP bans included.
     */
    private val banTypes = setOf(
        Punishment.Type.GBAN,
        Punishment.Type.GTEMPBAN,
        Punishment.Type.BAN,
        Punishment.Type.TEMPBAN,
        Punishment.Type.GIPBAN,
        Punishment.Type.GTEMPIPBAN,
        Punishment.Type.IPBAN,
        Punishment.Type.TEMPIPBAN
    )

    /**
     * name is also built into the page links, so registering under a different name keeps the page
     * buttons pointing at this command.
     */
    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        // The row renderer given to the paginator turns a null row into a red "ERR?", because
        // content replaces the "N. " text and the later color wins.
        commandManager.command(commandManager.commandBuilder(name, *aliases)
            .permission("networkmanager.command.banlist")
            .optional("page", IntegerParser.integerParser(1), DefaultValue.constant(1))
            .handler { context ->
                val sender = context.sender()
                // The parser rejects values below 1. Leaving the page out means page 1.
                val page = context.get<Int>("page")

                // Only active bans whose type is in banTypes are kept; sorting by time descending
                // puts the largest timestamp, the latest ban, on top.
                val bans = networkManager.cacheManager.cachedPunishments
                    .getPunishments { it.isActive && it.type in banTypes }
                    .sortedByDescending { it.time }

                // A fresh formatter is built on each run from the sender's own date pattern, so
                // each sender sees times in the format of their language.
                val sdf = SimpleDateFormat(networkManager.getMessage(sender, Message.DATETIME_FORMAT))
                // The maps are merged with +, so the id and time entries replace any keys of the
                // same name from the shared placeholders.
                val rows = bans.map { ban ->
                    val placeholders = Methods.getPunishmentPlaceholdersMapped(ban, sender.language) + mapOf(
                        "id" to ban.id.toString(),
                        "time" to sdf.format(Date(ban.time))
                    )
                    "<gray>#<id> <white><playername> <dark_gray>- <gray><type> by <white><punisher> <gray>on <white><time><gray>, expires <white><expires><gray>: <white><reason>"
                        .parse(placeholders.toTagResolver(true))
                }

                // Page links rebuild "/<name> N", so they follow the registered name.
                val render = AdventurePagination(networkManager, sender, emptyMessage = "<gray>There are no active bans!").paginationBuilder
                    .build(
                        Component.text("Active bans (${bans.size})", NamedTextColor.RED),
                        { component: Component?, index: Int ->
                            listOf(
                                component ?: Component.text("${index + 1}. ").color(NamedTextColor.YELLOW).content("ERR?")
                                    .color(NamedTextColor.RED)
                            )
                        },
                        { otherPage -> "/$name $otherPage" }
                    ).render(rows, page)

                // The paginator returns a list of lines, and each one goes out as a separate chat
                // message.
                for (p in render) {
                    sender.sendMessage(p)
                }
            })
    }
}
