package nl.rensavik.networkmanager.api.event.events.player

import java.util.UUID

import nl.rensavik.networkmanager.api.event.Event

/**
 * Not cancellable. Posted before the player is built from storage, so only the UUID is known. The
 * isLogin flag separates loads marked as login from others.
 */
class PlayerLoadEvent(
    val uuid: UUID,
    val isLogin: Boolean = false
) : Event()
