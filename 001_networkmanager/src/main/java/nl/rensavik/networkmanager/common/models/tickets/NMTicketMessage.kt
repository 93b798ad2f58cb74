package nl.rensavik.networkmanager.common.models.tickets

import java.util.UUID
import nl.rensavik.networkmanager.api.models.tickets.TicketMessage

/**
 * One row of nm_tickets_messages; the sender name is the writer's username.
 */
class NMTicketMessage(
    val ticketId: Int,
    val uuid: UUID,
    username: String,
    override val message: String,
    val time: Long
) : TicketMessage {
    override val senderName: String = username

    override fun toString(): String =
        "NMTicketMessage(ticketId=$ticketId, uuid=$uuid, senderName='$senderName', message='$message', time=$time)"
}
