/*
 * Declares storage for support tickets, their message threads and accounts kept with a hashed
 * password. A ticket is created through one of two overloads, the longer one also setting the last
 * answerer and update time, and from then on is addressed by its int id for priority, replies,
 * answers, closing, reopening and existence checks. Passwords arrive already hashed for both
 * registering and changing. getCreator returns a nullable String rather than a UUID, and
 * getTicketTaskData returns two values per ticket instead of whole Ticket models.
 */
package nl.rensavik.networkmanager.api.storage.dao

import java.util.UUID

import nl.rensavik.networkmanager.api.models.tickets.Ticket
import nl.rensavik.networkmanager.api.models.tickets.TicketMessage

interface TicketsDao {
    /**
     * Both overloads return the generated ids of the new ticket.
     */
    fun createTicket(creator: UUID, title: String, message: String, creation: Long, priority: Int, active: Boolean): List<Long>

    fun createTicket(creator: UUID, title: String, message: String, creation: Long, priority: Int, lastAnswer: UUID?, lastUpdate: Long, active: Boolean): List<Long>

    fun setPriority(id: Int, priority: Int): Boolean

    fun writeReply(id: Int, uuid: UUID, message: String): Boolean

    fun getMessagesById(id: Int): List<TicketMessage>

    fun getTicket(id: Int): Ticket?

    fun getTickets(): List<Ticket>

    fun registerAccount(uuid: UUID, hashedPassword: String)

    fun changeAccountPassword(uuid: UUID, hashedPassword: String)

    fun isAccountRegistered(uuid: UUID): Boolean

    fun answerTicket(id: Int, uuid: UUID, message: String)

    fun getCreator(id: Int): String?

    fun isActive(id: Int): Boolean

    fun closeTicket(id: Int, closedBy: UUID): Boolean

    fun openTicket(id: Int): Boolean

    fun exists(id: Int): Boolean

    /**
     * Maps each ticket id to its last update time and active flag.
     */
    fun getTicketTaskData(): Map<Int, Pair<Long, Boolean>>
}
