/*
 * Records a permission lookup for a UUID together with its TriState outcome, which is TRUE, FALSE
 * or NOT_SET.
 */
package nl.rensavik.networkmanager.api.event.events

import java.util.UUID

import net.kyori.adventure.util.TriState

import nl.rensavik.networkmanager.api.event.Event

class PermissionCheckEvent(
    val checkedTarget: UUID,
    val permission: String,
    val result: TriState
) : Event()
