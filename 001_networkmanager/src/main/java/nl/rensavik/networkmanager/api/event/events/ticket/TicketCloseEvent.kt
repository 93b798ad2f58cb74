package nl.rensavik.networkmanager.api.event.events.ticket

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.tickets.Ticket

/**
 * Not cancellable. Posted when a ticket was closed.
 */
class TicketCloseEvent(
    val ticket: Ticket,
    isAsync: Boolean
) : Event(isAsync)
