package nl.rensavik.networkmanager.api.event.events.player

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Not cancellable. Carries the player that was removed from the cache.
 */
class PlayerUnloadedEvent(
    val player: Player
) : Event()
