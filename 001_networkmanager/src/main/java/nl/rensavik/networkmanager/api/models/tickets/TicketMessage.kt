package nl.rensavik.networkmanager.api.models.tickets

/**
 * One reply in a ticket.
 */
interface TicketMessage {
    val senderName: String
    val message: String
}
