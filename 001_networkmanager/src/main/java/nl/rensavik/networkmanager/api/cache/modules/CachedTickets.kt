/*
 * Caches tickets by id and changes them. Replies, priority changes, closing and opening return a
 * Response, and creating a ticket returns the stored ticket.
 */
package nl.rensavik.networkmanager.api.cache.modules

import java.util.UUID
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.tickets.Ticket
import nl.rensavik.networkmanager.api.utils.Response

interface CachedTickets {
    /**
     * Keyed by ticket id.
     */
    val tickets: MutableMap<Int, Ticket>
    fun reload()
    /**
     * Reloads only the ticket with this id, unlike reload() with no arguments.
     */
    fun reload(id: Int)
    /**
     * Build here, then pass the ticket to createTicket to get its id.
     */
    fun createTicketBuilder(): Ticket.Builder
    /**
     * Stores the ticket and returns it as stored, with its id.
     */
    fun createTicket(ticket: Ticket): Ticket
    fun getTicket(id: Int): Ticket?
    fun getTicketsByCreator(uuid: UUID): Set<Ticket>
    fun writeTicketReply(ticketId: Int, player: Player, message: String): Response
    fun setTicketPriority(ticketId: Int, priority: Ticket.Priority): Response
    fun closeTicket(ticket: Ticket, closedBy: UUID): Response
    fun openTicket(ticket: Ticket): Response
}
