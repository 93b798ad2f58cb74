package nl.rensavik.networkmanager.api.event.events.servermanager

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.servers.Server

/**
 * Not cancellable. Posted after the server was removed from the proxy.
 */
class ServerUnregisterEvent(
    val server: Server
) : Event()
