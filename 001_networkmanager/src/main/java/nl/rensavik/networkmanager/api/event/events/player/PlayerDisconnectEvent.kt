package nl.rensavik.networkmanager.api.event.events.player

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Not cancellable. Posted when the player leaves the network.
 */
class PlayerDisconnectEvent(
    val player: Player
) : Event()
