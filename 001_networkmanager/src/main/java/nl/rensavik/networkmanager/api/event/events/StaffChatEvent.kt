package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Message is a var, so listeners may rewrite the staff chat text before it is sent.
 */
class StaffChatEvent(
    val sender: Player,
    var message: String
) : Event(), Cancellable {
    override var isCancelled: Boolean = false
}
