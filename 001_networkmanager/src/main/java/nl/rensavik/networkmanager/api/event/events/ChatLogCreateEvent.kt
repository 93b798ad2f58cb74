package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Posted before a chat log is made. Cancelling it stops the chat log; ChatLogCreatedEvent follows
 * once the log exists.
 */
class ChatLogCreateEvent(
    val creator: Player,
    val tracked: Player,
    val server: String
) : Event(), Cancellable {
    override var isCancelled: Boolean = false
}
