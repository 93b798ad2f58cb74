package nl.rensavik.networkmanager.api.models.permissions

import java.util.UUID
import net.kyori.adventure.util.TriState

/**
 * A player as the permission system sees them: groups, own permissions and the resulting
 * permissions on the current server.
 */
interface PermissionPlayer {
    val uuid: UUID
    /**
     * The prefix shown for the player: their own one, otherwise the one of their groups.
     */
    val prefix: String?
    val suffix: String?
    val ownPrefix: String
    val ownSuffix: String
    val primaryGroup: Group?
    val groups: List<Group>
    /**
     * Group memberships per server name.
     */
    val cachedGroups: Map<String, List<CachedGroup>>
    /**
     * The player's own permissions.
     */
    val permissions: List<Permission>
    /**
     * Own permissions together with those of the player's groups.
     */
    val allPermissions: List<Permission>
    /**
     * The permission nodes that apply on the current server.
     */
    val permissionsInEffect: Collection<String>

    /**
     * The player's groups on this server, or null when none are known for it.
     */
    fun getGroups(server: String?): List<Group>?

    /**
     * The player's highest group on this ladder.
     */
    fun getGroup(ladder: String): Group?

    fun getPrefix(ladder: String): String?

    fun getSuffix(ladder: String): String?

    /**
     * The prefixes of all the player's groups on this ladder.
     */
    fun getPrefixes(ladder: String): List<String>

    fun getSuffixes(ladder: String): List<String>

    /**
     * NOT_SET when no group or own permission decides the node.
     */
    fun hasPermissionTriState(permission: String): TriState
}
