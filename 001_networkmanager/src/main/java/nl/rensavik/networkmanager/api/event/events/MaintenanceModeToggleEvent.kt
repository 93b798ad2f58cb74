package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Event

/**
 * Not cancellable. isEnabled is the new maintenance state.
 */
class MaintenanceModeToggleEvent(
    val isEnabled: Boolean
) : Event()
