package nl.rensavik.networkmanager.api.models.permissions

import java.util.Date

/**
 * A player's membership of a group. The expiration date is null for a permanent membership.
 */
interface CachedGroup {
    val groupId: Int
    val expirationDate: Date?
}
