package nl.rensavik.networkmanager.api.models.permissions

import java.util.Date

/**
 * A permission node given to a player or group. The expiration date is null for a permanent one.
 * Server and world are empty when the node applies everywhere.
 */
interface Permission {
    val permissionString: String
    val expirationDate: Date?
    val server: String
    val world: String
}
