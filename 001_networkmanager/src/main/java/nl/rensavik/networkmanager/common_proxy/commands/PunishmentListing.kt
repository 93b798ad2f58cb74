/*
 * Formats and pages punishment lists for the history and warnings commands; the caller filters and
 * sorts, and this helper only renders. Every punishment is turned into a row in the sender's
 * language and date format before paging, so all rows are built even when one page is shown. The
 * rows, a red heading with the total count and a page-link builder go to AdventurePagination, and
 * each rendered line is sent separately.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.text.SimpleDateFormat
import java.util.Date

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.utils.AdventurePagination
import nl.rensavik.networkmanager.common.utils.Methods
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase

/**
 * Sends [page] of the [punishments] of [target] to [sender], titled "<heading> of <target>
 * (<count>)". Each row is [rowFormat] filled with the punishment's placeholders, its id, its time
 * in the sender's date format and [extraPlaceholders]; the page buttons run
 * "/<commandName> <target> <page>".
 */
internal fun sendPunishmentList(
    networkManager: NetworkManagerPluginProxyBase,
    sender: Sender,
    target: Player,
    page: Int,
    commandName: String,
    punishments: List<Punishment>,
    heading: String,
    emptyMessage: String,
    rowFormat: String,
    extraPlaceholders: (Punishment) -> Map<String, String> = { emptyMap() },
) {
    // A new SimpleDateFormat is built per call and stays local to it; that class is not safe to
    // share across threads.
    val sdf = SimpleDateFormat(networkManager.getMessage(sender, Message.DATETIME_FORMAT))
    // Placeholders merge from left to right: shared ones, then id and time, then
    // extraPlaceholders, with a later key winning, so an extra "id" would replace the punishment
    // id.
    val rows = punishments.map { punishment ->
        val placeholders = Methods.getPunishmentPlaceholdersMapped(punishment, sender.language) + mapOf(
            "id" to punishment.id.toString(),
            "time" to sdf.format(Date(punishment.time))
        ) + extraPlaceholders(punishment)
        // The same rowFormat is filled once for each punishment.
        rowFormat.parse(placeholders.toTagResolver(true))
    }

    // The heading uses target.name, but the page link uses target.realName, so with commandName
    // "history" and page 2 the link runs "/history <realName> 2".
    val render = AdventurePagination(networkManager, sender, emptyMessage = emptyMessage).paginationBuilder
        .build(
            Component.text("$heading of ${target.name} (${punishments.size})", NamedTextColor.RED),
            { component: Component?, index: Int ->
                listOf(
                    component ?: Component.text("${index + 1}. ").color(NamedTextColor.YELLOW).content("ERR?")
                        .color(NamedTextColor.RED)
                )
            },
            { otherPage -> "/$commandName ${target.realName} $otherPage" }
        ).render(rows, page)

    // Each rendered line goes out as a separate message.
    for (p in render) {
        sender.sendMessage(p)
    }
}
