package nl.rensavik.networkmanager.common.models.permissions

import java.util.Date
import nl.rensavik.networkmanager.api.models.permissions.Permission

/**
 * A stored permission node of a player or group. A leading "-" negates the node. Empty server and
 * world mean everywhere.
 */
class NMPermission(
    override val permissionString: String,
    override val server: String,
    override val world: String,
    override val expirationDate: Date?
) : Permission {
    fun hasExpired(): Boolean = expirationDate?.before(Date()) ?: false

    override fun toString(): String =
        "NMPermission(permission='$permissionString', server='$server', world='$world', expires=$expirationDate)"
}
