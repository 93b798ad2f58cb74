package nl.rensavik.networkmanager.api.event.events.player

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.servers.Server

/**
 * Not cancellable. previousServer is null on the first connect or when the previous server is not
 * cached.
 */
class ServerConnectedEvent(
    val player: Player,
    val server: Server,
    val previousServer: Server?,
    isAsync: Boolean
) : Event(isAsync)
