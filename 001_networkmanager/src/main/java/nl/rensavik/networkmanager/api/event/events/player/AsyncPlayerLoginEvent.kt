package nl.rensavik.networkmanager.api.event.events.player

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Not cancellable. Posted off the main thread once a login has loaded the player; hasPlayedBefore
 * is false for a first join.
 */
class AsyncPlayerLoginEvent(
    val player: Player,
    val hasPlayedBefore: Boolean
) : Event(true)
