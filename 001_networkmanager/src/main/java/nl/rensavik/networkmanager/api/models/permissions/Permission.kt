package nl.rensavik.networkmanager.api.models.permissions

import java.util.Date

/**
 * A permission node given to a player or group. The expiration date is null for a permanent one.
 */
interface Permission {
    val permissionString: String
    val expirationDate: Date?
}
