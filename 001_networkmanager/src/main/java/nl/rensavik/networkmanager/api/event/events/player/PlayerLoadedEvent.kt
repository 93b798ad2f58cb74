package nl.rensavik.networkmanager.api.event.events.player

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * Not cancellable. Posted once the player is loaded and cached. The isLogin flag separates loads
 * marked as login from others.
 */
class PlayerLoadedEvent(
    val player: Player,
    val isLogin: Boolean = false
) : Event()
