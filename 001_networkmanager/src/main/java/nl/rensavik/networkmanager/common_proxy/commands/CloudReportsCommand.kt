/*
 * Registers two subcommands under "reports", both guarded by one permission. "list" reads active
 * REPORT punishments from the punishment cache, turns each one into a row using the sender's
 * REPORTS_LIST template, and renders the requested page through AdventurePagination. "close" finds
 * one report by id in the same cache. If that report is still active, it calls unban on it with
 * the sender's uuid and a reason, posts a ReportCloseEvent on the event bus, and confirms to the
 * sender. Neither subcommand keeps any state between calls; every call reads the cache again.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.text.SimpleDateFormat
import java.util.Date

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor

import nl.rensavik.networkmanager.api.event.events.ReportCloseEvent
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.toTagResolver
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.common.utils.AdventurePagination
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.component.DefaultValue
import nl.rensavik.networkmanager.lib.cloud.parser.standard.IntegerParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser

class CloudReportsCommand(private val networkManager: NetworkManagerPluginBase) {
    fun registerCommands(commandManager: CommandManager<Sender>) {
        // Listing and closing share this one node, so any sender who can see reports can also
        // close them.
        val basePermission = "networkmanager.command.reports"

        commandManager.command(commandManager.commandBuilder("reports")
            .permission(basePermission)
            .literal("list")
            .optional("page", IntegerParser.integerParser(1), DefaultValue.constant(1))
            .handler { context ->
                val sender = context.sender()
                val page = context.get<Int>("page")

                val cachedPunishment = networkManager.cacheManager.cachedPunishments
                // Closed reports are filtered out here, so the title count and the rows both cover
                // active reports only.
                val reports = cachedPunishment.getPunishment(Punishment.Type.REPORT).filter { it.isActive }.toList()

                // The date pattern comes from the sender's messages, so report times follow the
                // format configured for that sender.
                val sdf = SimpleDateFormat(networkManager.getMessage(sender, Message.DATETIME_FORMAT))
                val reportsListMessage = networkManager.getMessage(sender, Message.REPORTS_LIST)
                val rows = mutableListOf<Component>()
                for (report in reports) {
                    // A null reporter, reported player or server is shown as "Unknown"; the reason
                    // is inserted as it is.
                    val replacements = mapOf(
                        "id" to report.id.toString(),
                        "reporter" to (report.punisherName ?: "Unknown"),
                        "reported" to (report.username ?: "Unknown"),
                        "server" to (report.server ?: "Unknown"),
                        "reason" to report.reason,
                        "time" to sdf.format(Date(report.time))
                    )

                    val row = reportsListMessage.parse(replacements.toTagResolver(true))
                    rows.add(row)
                }

                // The title gets the total number of active reports, not the number on this page.
                // A null row becomes a red "ERR?" line. Page links are built from the page number,
                // so page 3 becomes "/reports list 3". An empty list shows the gray "no reports"
                // text.
                val render = AdventurePagination(networkManager, sender, emptyMessage = "<gray>There are no reports!").paginationBuilder
                    .build<Component>(
                        networkManager.getMessageComponent(
                            sender,
                            Message.REPORTS_TITLE,
                            mapOf("count" to reports.size)
                        ),
                        { component, index ->
                            listOf(
                                component ?: Component.text("${index + 1}. ").color(NamedTextColor.YELLOW).content("ERR?")
                                    .color(NamedTextColor.RED)
                            )
                        },
                        { otherPage -> "/reports list $otherPage" }
                    ).render(rows, page)

                // render returns a list of components, and each one is sent as its own chat
                // message.
                for (p in render) {
                    sender.sendMessage(p)
                }
            })

        commandManager.command(commandManager.commandBuilder("reports")
            .permission(basePermission)
            .literal("close")
            .required("report", IntegerParser.integerParser(1))
            .optional("reason", StringParser.greedyStringParser())
            .handler { context ->
                val sender = context.sender()
                val id = context.get<Int>("report")
                val reason = context.optional<String>("reason")

                val cachedPunishment = networkManager.cacheManager.cachedPunishments
                // Matching on both type and id keeps another punishment type that has the same id
                // from being closed as a report.
                val report = cachedPunishment.getPunishment { punishment ->
                    punishment.type == Punishment.Type.REPORT && punishment.id == id
                }

                if (report == null) {
                    Message.REPORTS_NOT_FOUND.send(sender, mapOf("id" to id))
                    return@handler
                }

                // An inactive report is not closed again and no event is posted; a second close of
                // the same id gets the already-closed message.
                if (report.isActive) {
                    // When no reason is given, "Report Closed!" is passed to unban.
                    report.unban(sender.uuid, reason.orElse("Report Closed!"))
                    val reportCloseEvent = ReportCloseEvent(report)
                    networkManager.eventBus.post(reportCloseEvent)
                    sender.sendMessage(Message.REPORTS_CLOSED, mapOf("id" to report.id.toString()))
                } else {
                    Message.REPORTS_ALREADY_CLOSED.send(sender, mapOf("id" to report.id.toString()))
                }
            })
    }
}
