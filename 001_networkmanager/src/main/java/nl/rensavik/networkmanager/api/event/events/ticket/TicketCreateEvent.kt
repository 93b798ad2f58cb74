package nl.rensavik.networkmanager.api.event.events.ticket

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.tickets.Ticket

/**
 * Not cancellable. Posted when a new ticket was found.
 */
class TicketCreateEvent(
    val ticket: Ticket,
    isAsync: Boolean
) : Event(isAsync)
