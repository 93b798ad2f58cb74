/*
 * Wraps a single Punishment as a read-only property and has no cancel flag.
 */
package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.punishments.Punishment

class PunishmentEvent(
    val punishment: Punishment
) : Event()
