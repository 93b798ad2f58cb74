/*
 * Carries a loaded PermissionPlayer, with isLogin telling whether the load happened during login.
 */
package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.event.Event
import nl.rensavik.networkmanager.api.models.permissions.PermissionPlayer

class PermissionPlayerLoadedEvent(
    val permissionPlayer: PermissionPlayer,
    val isLogin: Boolean
) : Event()
