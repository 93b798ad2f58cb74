package nl.rensavik.networkmanager.api.event.events.party

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.party.Party
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Not cancellable. Posted after the player has left the party.
 */
class PartyLeaveEvent(
    val party: Party,
    val player: Player
) : Event()
