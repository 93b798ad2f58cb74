/*
 * Immutable event that pairs a Group with a Permission, both read-only, and has no cancel flag.
 */
package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.permissions.Group
import nl.rensavik.networkmanager.api.models.permissions.Permission

class GroupPermissionExpiredEvent(
    val group: Group,
    val permission: Permission
) : Event()
