/*
 * Models one support ticket and its builder. Most fields are fixed at construction; priority,
 * active and the message set can change afterwards. Builder collects each value, checks only that
 * a creator is given, and build() sets the message set after the constructor, because the set is
 * not a constructor parameter. toBuilder copies every field back into a new Builder, so a changed
 * ticket is made by editing and rebuilding.
 */
package nl.rensavik.networkmanager.common.models.tickets

import java.util.UUID
import nl.rensavik.networkmanager.api.models.tickets.Ticket
import nl.rensavik.networkmanager.api.models.tickets.TicketMessage

/**
 * One support ticket as stored in nm_tickets_tickets, with its replies in [ticketMessages].
 * Times are epoch milliseconds; 0 stands for "never" (not assigned, not closed).
 */
class NMTicket(
    override val id: Int,
    username: String,
    override val creator: UUID,
    override val title: String,
    override val message: String,
    override val creation: Long,
    override var priority: Int,
    override val lastAnswer: UUID?,
    override val lastUpdate: Long,
    val assignedFrom: String?,
    override val assignedTo: String?,
    val assignedOn: Long,
    val closedBy: UUID?,
    val closedOn: Long,
    override var active: Boolean
) : Ticket {
    /**
     * Kept under a different name than the constructor's username; toBuilder hands it back through
     * creatorName.
     */
    override val creatorName: String = username

    /**
     * Outside the constructor, so each new NMTicket starts empty until build() or a caller assigns
     * the set.
     */
    override var ticketMessages: Set<TicketMessage> = emptySet()

    /**
     * Copies every field, the message set included, so build() on the result yields a ticket with
     * the same values.
     */
    override fun toBuilder(): Builder = Builder()
        .id(id)
        .creatorName(creatorName)
        .creator(creator)
        .title(title)
        .message(message)
        .creation(creation)
        .priority(priority)
        .lastAnswer(lastAnswer)
        .lastUpdate(lastUpdate)
        .assignedFrom(assignedFrom)
        .assignedTo(assignedTo)
        .assignedOn(assignedOn)
        .closedBy(closedBy)
        .closedOn(closedOn)
        .active(active)
        .ticketMessages(ticketMessages)

    override fun toString(): String =
        "NMTicket(id=$id, creator=$creator, creatorName='$creatorName', title='$title', priority=$priority, lastAnswer=$lastAnswer, lastUpdate=$lastUpdate, assignedTo=$assignedTo, active=$active, messages=${ticketMessages.size})"

    /**
     * A new ticket defaults to id -1 (not stored yet), created now, low priority and active.
     * The creator must be set before build().
     */
    class Builder : Ticket.Builder {
        private var id: Int = -1
        private var creatorName: String = ""
        private var creator: UUID? = null
        private var title: String = ""
        private var message: String = ""
        private var creation: Long = System.currentTimeMillis()
        /**
         * Held as the Int of Ticket.Priority rather than the enum, matching the ticket's priority
         * field.
         */
        private var priority: Int = Ticket.Priority.LOW.priority
        private var lastAnswer: UUID? = null
        /**
         * Copies creation's initial value only: calling creation(1000) later leaves lastUpdate at
         * the builder's own start time unless lastUpdate() is called too.
         */
        private var lastUpdate: Long = creation
        private var assignedFrom: String? = null
        private var assignedTo: String? = null
        private var assignedOn: Long = 0
        private var closedBy: UUID? = null
        private var closedOn: Long = 0
        private var active: Boolean = true
        private var ticketMessages: Set<TicketMessage> = emptySet()

        override fun id(id: Int): Builder = apply { this.id = id }
        fun creatorName(creatorName: String): Builder = apply { this.creatorName = creatorName }
        fun creator(creator: UUID): Builder = apply { this.creator = creator }
        fun title(title: String): Builder = apply { this.title = title }
        fun message(message: String): Builder = apply { this.message = message }
        fun creation(creation: Long): Builder = apply { this.creation = creation }
        fun priority(priority: Int): Builder = apply { this.priority = priority }
        fun lastAnswer(lastAnswer: UUID?): Builder = apply { this.lastAnswer = lastAnswer }
        fun lastUpdate(lastUpdate: Long): Builder = apply { this.lastUpdate = lastUpdate }
        fun assignedFrom(assignedFrom: String?): Builder = apply { this.assignedFrom = assignedFrom }
        fun assignedTo(assignedTo: String?): Builder = apply { this.assignedTo = assignedTo }
        fun assignedOn(assignedOn: Long): Builder = apply { this.assignedOn = assignedOn }
        fun closedBy(closedBy: UUID?): Builder = apply { this.closedBy = closedBy }
        fun closedOn(closedOn: Long): Builder = apply { this.closedOn = closedOn }
        fun active(active: Boolean): Builder = apply { this.active = active }
        fun ticketMessages(ticketMessages: Set<TicketMessage>): Builder = apply { this.ticketMessages = ticketMessages }

        /**
         * Only creator is required; an empty title or message passes unchecked.
         */
        override fun build(): NMTicket {
            val ticket = NMTicket(
                id, creatorName, requireNotNull(creator) { "A ticket needs a creator" }, title, message, creation,
                priority, lastAnswer, lastUpdate, assignedFrom, assignedTo, assignedOn, closedBy, closedOn, active
            )
            // Needed because ticketMessages is not in the constructor; without it the built ticket
            // would keep an empty set.
            ticket.ticketMessages = ticketMessages
            return ticket
        }
    }
}
