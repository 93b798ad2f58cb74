package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.sender.Sender

/**
 * A null or blank nickname means the nickname is being reset.
 */
class NicknameChangeEvent(
    val sender: Sender,
    val playerName: String,
    val nickname: String?
) : Event(), Cancellable {
    override var isCancelled: Boolean = false
}
