/*
 * Reports a Server going online or offline, and passes true to the Event constructor.
 */
package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.servers.Server

class ServerStatusChangeEvent(
    val server: Server,
    val isOnline: Boolean
) : Event(true)
