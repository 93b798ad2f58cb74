package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.filter.FilterType
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * The message is read-only, so a listener can block the filtered message but cannot alter it.
 */
class FilterEvent(
    val sender: Player,
    val type: FilterType,
    val message: String
) : Event(), Cancellable {
    override var isCancelled: Boolean = false
}
