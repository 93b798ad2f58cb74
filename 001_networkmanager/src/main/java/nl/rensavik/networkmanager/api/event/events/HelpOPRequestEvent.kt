package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Message is read-only, so a listener can only veto the request.
 */
class HelpOPRequestEvent(
    val sender: Player,
    val message: String
) : Event(), Cancellable {
    override var isCancelled: Boolean = false
}
