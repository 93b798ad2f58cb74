package nl.rensavik.networkmanager.api.event.events.party

import nl.rensavik.networkmanager.api.event.Cancellable
import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.party.Party
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Posted before the player is added. Cancelling it keeps the player out of the party.
 */
class PartyJoinEvent(
    val party: Party,
    val player: Player
) : Event(), Cancellable {
    override var isCancelled: Boolean = false
}
