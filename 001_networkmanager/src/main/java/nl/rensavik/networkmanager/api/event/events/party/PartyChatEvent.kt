package nl.rensavik.networkmanager.api.event.events.party

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.party.Party
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Carries the already filtered text. Cancelling it keeps the message from the party.
 */
class PartyChatEvent(
    val sender: Player,
    val party: Party,
    val message: String
) : Event(), Cancellable {
    override var isCancelled: Boolean = false
}
