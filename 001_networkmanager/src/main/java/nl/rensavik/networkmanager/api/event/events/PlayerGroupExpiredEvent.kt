/*
 * Names a player by UUID together with the CachedGroup that the event reports as expired.
 */
package nl.rensavik.networkmanager.api.event.events

import java.util.UUID

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.permissions.CachedGroup

class PlayerGroupExpiredEvent(
    val playerUUID: UUID,
    val cachedGroup: CachedGroup
) : Event()
