/*
 * Signals that an executor cleared chat on one server, and lets listeners cancel it through
 * isCancelled, which starts as false.
 */
package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.sender.Sender

class ClearChatEvent(
    val executor: Sender,
    val server: String
) : Event(), Cancellable {
    override var isCancelled: Boolean = false
}
