package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.filter.FilterType
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * The message is read-only, so a listener cannot alter it. Cancelling the event stops the filters:
 * public chat, private messages and admin chat then send the message as it is, while staff chat,
 * party chat and nicknames drop it.
 */
class FilterEvent(
    val sender: Player,
    val type: FilterType,
    val message: String
) : Event(), Cancellable {
    override var isCancelled: Boolean = false
}
