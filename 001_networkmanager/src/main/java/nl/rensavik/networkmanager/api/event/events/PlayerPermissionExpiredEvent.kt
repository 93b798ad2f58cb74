/*
 * Identifies a player by UUID and the Permission that expired for that player, and neither value
 * can change.
 */
package nl.rensavik.networkmanager.api.event.events

import java.util.UUID

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.permissions.Permission

class PlayerPermissionExpiredEvent(
    val playerUUID: UUID,
    val permission: Permission
) : Event()
