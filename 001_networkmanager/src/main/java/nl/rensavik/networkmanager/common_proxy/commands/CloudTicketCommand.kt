/*
 * Registers the ticket command tree, with every subcommand derived from one shared builder and
 * given its own handler. Handlers that act on an existing ticket first go through
 * getAccessibleTicket, which reads the tickets cache and checks ownership. They then change state
 * through cachedTickets methods that return a Response, which sendResponse shows in green or red.
 * Create, reply and close post a ticket event only after success. The two list subcommands sort
 * cached tickets differently and share sendTicketList for rendering and paging.
 */
package nl.rensavik.networkmanager.common_proxy.commands

import java.text.SimpleDateFormat
import java.util.Date

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor

import nl.rensavik.networkmanager.api.event.events.ticket.TicketCloseEvent
import nl.rensavik.networkmanager.api.event.events.ticket.TicketCreateEvent
import nl.rensavik.networkmanager.api.event.events.ticket.TicketRespondEvent
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.models.tickets.Ticket
import nl.rensavik.networkmanager.api.utils.Response
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.utils.AdventurePagination
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.component.DefaultValue
import nl.rensavik.networkmanager.lib.cloud.parser.standard.EnumParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.IntegerParser
import nl.rensavik.networkmanager.lib.cloud.parser.standard.StringParser

/**
 * Support tickets: create, list, info, reply, close, open and priority. A player may act on their
 * own tickets; acting on another player's ticket needs the ".others" permission. Tickets are read
 * from the tickets cache.
 */
class CloudTicketCommand(private val networkManager: NetworkManagerPluginProxyBase) {
    /**
     * Subcommand permissions are this prefix plus a suffix such as ".create" or ".list.all";
     * getAccessibleTicket checks the prefix plus ".others".
     */
    private val basePermission = "networkmanager.command.ticket"

    fun registerCommands(commandManager: CommandManager<Sender>, name: String, vararg aliases: String) {
        // This cache reference is captured once at registration, and every handler below uses it.
        val cachedTickets = networkManager.cacheManager.cachedTickets
        // Each subcommand starts from this builder, so all of them share the registered name and
        // aliases.
        val builder = commandManager.commandBuilder(name, *aliases)
            .permission(basePermission)

        // ticket create "<title>" <message>
        commandManager.command(
            builder.literal("create")
                .permission("$basePermission.create")
                .senderType(Player::class.java)
                .required("title", StringParser.quotedStringParser())
                .required("message", StringParser.greedyStringParser())
                .handler { context ->
                    val sender = context.sender()
                    // title comes from a quoted string, so a multi-word title needs quotes;
                    // message is greedy and takes the rest of the input.
                    val title = context.get<String>("title")
                    val message = context.get<String>("message")

                    // A new ticket starts open with the lowest priority; the creator counts as its
                    // last answerer.
                    val ids = networkManager.storage.dao.ticketsDao.createTicket(sender.uuid, title, message, System.currentTimeMillis(), Ticket.Priority.LOW.priority, true)
                    // An empty id collection means storage returned no key for the new row, so the
                    // handler stops with an error and posts no event.
                    if (ids.isEmpty()) {
                        sender.sendRichMessage("<red>Failed to create your ticket.")
                        return@handler
                    }
                    // The key is read as a Number and narrowed, so both a Long and an Integer from
                    // storage give the same id, e.g. 42L becomes 42.
                    val id = (ids.first() as Number).toInt()
                    // Read back from storage so the cached ticket carries the creator name.
                    cachedTickets.reload(id)
                    // If the reload still finds no ticket, the handler ends with no message and no
                    // event.
                    val ticket = cachedTickets.getTicket(id) ?: return@handler

                    // The confirmation goes out before the event is posted.
                    sender.sendMessage("<green>Your ticket <white>#<id> <green>has been created: <white><title>".parse(mapOf("id" to id, "title" to title)))
                    networkManager.eventBus.post(TicketCreateEvent(ticket, false))
                }
        )

        // ticket list [page]: the sender's own tickets
        commandManager.command(
            builder.literal("list")
                .permission("$basePermission.list")
                .senderType(Player::class.java)
                .optional("page", IntegerParser.integerParser(1), DefaultValue.constant(1))
                .handler { context ->
                    val sender = context.sender()
                    // Page 1 is used when the argument is left out; the parser rejects values
                    // below 1.
                    val page = context.get<Int>("page")
                    // Only tickets the sender created are listed, highest id first, so ids 3, 7, 5
                    // show as 7, 5, 3.
                    val tickets = cachedTickets.getTicketsByCreator(sender.uuid).sortedByDescending { it.id }
                    sendTicketList(sender, tickets, page, "Your tickets", name, "list")
                }
        )

        // ticket list all [page]: every player's tickets, open ones first
        commandManager.command(
            builder.literal("list")
                .literal("all")
                .permission("$basePermission.list.all")
                .optional("page", IntegerParser.integerParser(1), DefaultValue.constant(1))
                .handler { context ->
                    val sender = context.sender()
                    // This subcommand sets no sender type, so non-player senders with the
                    // permission can use it too.
                    val page = context.get<Int>("page")
                    // Open tickets come before closed ones, then higher ids first, so open #2,
                    // closed #9 and open #5 show as #5, #2, #9.
                    val tickets = cachedTickets.tickets.values.sortedWith(compareByDescending<Ticket> { it.active }.thenByDescending { it.id })
                    sendTicketList(sender, tickets, page, "All tickets", name, "list all")
                }
        )

        // ticket info <id>
        commandManager.command(
            builder.literal("info")
                .permission("$basePermission.info")
                .required("id", IntegerParser.integerParser(1))
                .handler { context ->
                    val sender = context.sender()
                    // getAccessibleTicket has already told the sender why when it returns null.
                    val ticket = getAccessibleTicket(sender, context.get<Int>("id")) ?: return@handler

                    val sdf = SimpleDateFormat(networkManager.getMessage(sender, Message.DATETIME_FORMAT))
                    // The stored number is matched to a Priority entry; with no match the raw
                    // number is shown, e.g. 7 prints "7".
                    val priority = Ticket.Priority.entries.firstOrNull { it.priority == ticket.priority }?.priorityName ?: ticket.priority.toString()
                    // An unassigned ticket shows "-" in the assigned field.
                    val replacements = mapOf(
                        "id" to ticket.id,
                        "title" to ticket.title,
                        "creator" to ticket.creatorName,
                        "status" to if (ticket.active) "Open" else "Closed",
                        "priority" to priority,
                        "assigned" to (ticket.assignedTo ?: "-"),
                        "creation" to sdf.format(Date(ticket.creation)),
                        "message" to ticket.message
                    )
                    // The <br> tags put all the detail lines into one message.
                    sender.sendMessage(("<gold>Ticket #<id><gray>: <white><title><br>" +
                        "<gray>Creator: <white><creator><br>" +
                        "<gray>Status: <white><status> <gray>Priority: <white><priority> <gray>Assigned to: <white><assigned><br>" +
                        "<gray>Created: <white><creation><br>" +
                        "<gray>Message: <white><message>").parse(replacements))
                    // Each reply is sent as its own line, in the order ticketMessages holds them.
                    ticket.ticketMessages.forEach { reply ->
                        sender.sendMessage("<dark_gray>» <white><sender><dark_gray>: <gray><message>".parse(mapOf("sender" to reply.senderName, "message" to reply.message)))
                    }
                }
        )

        // ticket reply|respond <id> <message>
        commandManager.command(
            builder.literal("reply", "respond")
                .permission("$basePermission.reply")
                .senderType(Player::class.java)
                .required("id", IntegerParser.integerParser(1))
                .required("message", StringParser.greedyStringParser())
                .handler { context ->
                    val sender = context.sender()
                    // Replying is limited to players by the sender type above, and the ownership
                    // check still applies.
                    val ticket = getAccessibleTicket(sender, context.get<Int>("id")) ?: return@handler
                    // Closed tickets are rejected here, before anything is written.
                    if (!ticket.active) {
                        sender.sendRichMessage("<red>The ticket #${ticket.id} is closed.")
                        return@handler
                    }

                    val response = cachedTickets.writeTicketReply(ticket.id, sender, context.get<String>("message"))
                    sendResponse(sender, response)
                    // writeTicketReply re-reads the ticket, so the event carries the new reply.
                    if (response.succeeded()) {
                        // The ticket is fetched from the cache again rather than reused, so the
                        // event carries the state after the reply.
                        val updated = cachedTickets.getTicket(ticket.id) ?: return@handler
                        networkManager.eventBus.post(TicketRespondEvent(updated, false))
                    }
                }
        )

        // ticket close <id>
        commandManager.command(
            builder.literal("close")
                .permission("$basePermission.close")
                .required("id", IntegerParser.integerParser(1))
                .handler { context ->
                    val sender = context.sender()
                    // Staff without being the creator need the ".others" permission to get past
                    // this check.
                    val ticket = getAccessibleTicket(sender, context.get<Int>("id")) ?: return@handler
                    // Closing an already closed ticket is refused without calling storage.
                    if (!ticket.active) {
                        sender.sendRichMessage("<red>The ticket #${ticket.id} is already closed.")
                        return@handler
                    }

                    // The sender's UUID is passed along with the ticket to closeTicket.
                    val response = cachedTickets.closeTicket(ticket, sender.uuid)
                    sendResponse(sender, response)
                    // Only a successful close posts the event.
                    if (response.succeeded()) {
                        networkManager.eventBus.post(TicketCloseEvent(ticket, false))
                    }
                }
        )

        // ticket open <id>: reopens a closed ticket
        commandManager.command(
            builder.literal("open")
                .permission("$basePermission.open")
                .required("id", IntegerParser.integerParser(1))
                .handler { context ->
                    val sender = context.sender()
                    // Reopening follows the same ownership check as closing.
                    val ticket = getAccessibleTicket(sender, context.get<Int>("id")) ?: return@handler
                    if (ticket.active) {
                        sender.sendRichMessage("<red>The ticket #${ticket.id} is already open.")
                        return@handler
                    }
                    // Reopening sends the response but posts no event.
                    sendResponse(sender, cachedTickets.openTicket(ticket))
                }
        )

        // ticket priority <id> <low|medium|high>: staff only, so no creator check
        commandManager.command(
            builder.literal("priority")
                .permission("$basePermission.priority")
                .required("id", IntegerParser.integerParser(1))
                .required("priority", EnumParser.enumParser(Ticket.Priority::class.java))
                .handler { context ->
                    val sender = context.sender()
                    // Whether the id exists is left to setTicketPriority, whose response tells the
                    // sender.
                    val id = context.get<Int>("id")
                    // EnumParser accepts only names of Ticket.Priority entries.
                    sendResponse(sender, cachedTickets.setTicketPriority(id, context.get<Ticket.Priority>("priority")))
                }
        )
    }

    /**
     * The ticket with this id when it is cached and the sender created it or holds the ".others"
     * permission; otherwise the sender is told why and null is returned.
     */
    private fun getAccessibleTicket(sender: Sender, id: Int): Ticket? {
        // Only the cache is consulted, so a ticket that is not cached is reported as missing.
        val ticket = networkManager.cacheManager.cachedTickets.getTicket(id)
        if (ticket == null) {
            sender.sendRichMessage("<red>The ticket #$id does not exist.")
            return null
        }
        // The creator is compared by UUID; anyone else passes only with the ".others" permission.
        if (ticket.creator != sender.uuid && !sender.hasPermission("$basePermission.others")) {
            Message.NO_PERMISSION.send(sender)
            return null
        }
        // The returned ticket is the cached object, read before any change the caller makes.
        return ticket
    }

    private fun sendResponse(sender: Sender, response: Response) {
        // The response text is appended after the color tag and parsed as rich text, so tags
        // inside it take effect.
        sender.sendRichMessage((if (response.succeeded()) "<green>" else "<red>") + response.response)
    }

    /**
     * Each row links to "/<name> info <id>"; page links rebuild "/<name> <subCommand> N".
     */
    private fun sendTicketList(sender: Sender, tickets: List<Ticket>, page: Int, title: String, name: String, subCommand: String) {
        // Each row runs "/<name> info <id>" when clicked. Status is given as a ready Component, so
        // its color does not depend on tag parsing.
        val rows = tickets.map { ticket ->
            "<click:run_command:'/$name info ${ticket.id}'><hover:show_text:'<gray>Click for details'><gray>#<id> <white><title> <dark_gray>- <gray><creator> <dark_gray>(<status><dark_gray>)</hover></click>"
                .parse(mapOf(
                    "id" to ticket.id,
                    "title" to ticket.title,
                    "creator" to ticket.creatorName,
                    "status" to if (ticket.active) Component.text("Open", NamedTextColor.GREEN) else Component.text("Closed", NamedTextColor.RED)
                ))
        }

        // An empty list makes the paginator show emptyMessage. For name "ticket" and subCommand
        // "list all", the page 3 link runs "/ticket list all 3".
        val render = AdventurePagination(networkManager, sender, emptyMessage = "<gray>There are no tickets!").paginationBuilder
            .build(
                Component.text("$title (${tickets.size})", NamedTextColor.GOLD),
                { component: Component?, index: Int ->
                    listOf(
                        component ?: Component.text("${index + 1}. ").color(NamedTextColor.YELLOW).content("ERR?")
                            .color(NamedTextColor.RED)
                    )
                },
                { otherPage -> "/$name $subCommand $otherPage" }
            ).render(rows, page)

        // Each rendered line goes out as a separate message.
        for (p in render) {
            sender.sendMessage(p)
        }
    }
}
