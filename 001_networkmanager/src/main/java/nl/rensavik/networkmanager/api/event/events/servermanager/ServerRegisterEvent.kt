package nl.rensavik.networkmanager.api.event.events.servermanager

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.servers.Server

/**
 * Not cancellable. Posted after the server was registered with the proxy.
 */
class ServerRegisterEvent(
    val server: Server
) : Event()
