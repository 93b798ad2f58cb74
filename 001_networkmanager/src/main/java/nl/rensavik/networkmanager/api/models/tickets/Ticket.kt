package nl.rensavik.networkmanager.api.models.tickets

import java.util.UUID

/**
 * A support ticket. Times are epoch milliseconds.
 */
interface Ticket {
    val id: Int
    val creator: UUID
    val creatorName: String
    val title: String
    val message: String
    val creation: Long
    var priority: Int
    /**
     * Who wrote the last reply, null when nobody has replied.
     */
    val lastAnswer: UUID?
    val lastUpdate: Long
    /**
     * Staff member the ticket is assigned to, null when unassigned.
     */
    val assignedTo: String?
    val active: Boolean
    val ticketMessages: Set<TicketMessage>

    fun toBuilder(): Builder

    interface Builder {
        fun id(id: Int): Builder
        fun build(): Ticket
    }

    /**
     * The stored priority value and its display name.
     */
    enum class Priority(val priority: Int, val priorityName: String) {
        LOW(1, "Low"),
        MEDIUM(2, "Medium"),
        HIGH(3, "High")
    }
}
