package nl.rensavik.networkmanager.common.models.permissions

import java.util.Date
import nl.rensavik.networkmanager.api.models.permissions.CachedGroup

/**
 * A player's membership of a group on one server ("" for every server). A negated membership
 * takes the group away from the player on that server.
 */
class NMCachedGroup(
    override val groupId: Int,
    val server: String,
    val negated: Boolean,
    override val expirationDate: Date?
) : CachedGroup {
    fun hasExpired(): Boolean = expirationDate?.before(Date()) ?: false

    override fun toString(): String =
        "NMCachedGroup(groupId=$groupId, server='$server', negated=$negated, expires=$expirationDate)"
}
