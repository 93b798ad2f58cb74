package nl.rensavik.networkmanager.common.models.permissions

import java.util.Date
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.permissions.CachedGroup
import nl.rensavik.networkmanager.api.models.permissions.Group
import nl.rensavik.networkmanager.api.models.permissions.Permission
import nl.rensavik.networkmanager.api.models.permissions.PermissionPlayer

/**
 * A player's stored permission data: group memberships per server ("" for every server), own
 * permissions and own prefix/suffix. The groups and permissions in effect are worked out for one
 * server at a time by [updateGroups], [getAllPermissions] and [calculatePermissions]; a player
 * without any membership (a default player) gets the default group.
 */
abstract class PermissionPlayerBase(
    cachedGroups: LinkedHashMap<String, List<CachedGroup>>,
    permissions: List<Permission>,
    ownPrefix: String,
    ownSuffix: String,
    val plugin: NetworkManagerPlugin,
    isDefault: Boolean
) : PermissionContainer(permissions), PermissionPlayer {
    override var cachedGroups: LinkedHashMap<String, List<CachedGroup>> = cachedGroups
    override var ownPrefix: String = ownPrefix
    override var ownSuffix: String = ownSuffix
    var isDefault: Boolean = isDefault

    override var allPermissions: List<Permission> = permissions

    private var currentServer: String? = null
    private var resolvedGroups: List<Group> = emptyList()

    /**
     * The groups in effect on the server given to the last [updateGroups], highest rank first.
     */
    override val groups: List<Group>
        get() = resolvedGroups

    override val permissionsInEffect: Collection<String>
        get() = realPermissions.filterNot { it.startsWith("-") }

    override val primaryGroup: Group?
        get() = groups.firstOrNull()

    override val prefix: String?
        get() = ownPrefix.ifEmpty { null } ?: groups.firstNotNullOfOrNull { it.getPrefix(currentServer ?: "") }

    override val suffix: String?
        get() = ownSuffix.ifEmpty { null } ?: groups.firstNotNullOfOrNull { it.getSuffix(currentServer ?: "") }

    /**
     * Takes over the stored data of another copy of this player, e.g. one freshly read from
     * storage.
     */
    open fun update(base: PermissionPlayerBase) {
        cachedGroups = LinkedHashMap(base.cachedGroups)
        permissions = base.permissions
        ownPrefix = base.ownPrefix
        ownSuffix = base.ownSuffix
        isDefault = base.isDefault
    }

    open fun setGroups(groups: LinkedHashMap<String, List<CachedGroup>>) {
        cachedGroups = groups
    }

    /**
     * Works out the groups in effect on this server (null: none, only memberships for every
     * server count).
     */
    fun updateGroups(serverName: String?) {
        currentServer = serverName
        resolvedGroups = resolveGroups(serverName)
    }

    override fun getGroups(server: String?): List<Group>? = resolveGroups(server).ifEmpty { null }

    /**
     * Memberships for every server and for this server (or a server group holding it) count,
     * unless expired; a negated membership on them takes that group away. Without any group the
     * default group applies.
     */
    private fun resolveGroups(server: String?): List<Group> {
        val memberships = cachedGroups.entries
            .filter { PermissionContainer.serverMatches(plugin, it.key, server) }
            .flatMap { it.value }
            .filterNot { it.expirationDate?.before(Date()) ?: false }
        val negated = memberships.filter { it is NMCachedGroup && it.negated }.map { it.groupId }.toSet()
        val allGroups = plugin.permissionManager.groups
        val result = memberships
            .filterNot { it is NMCachedGroup && it.negated }
            .map { it.groupId }
            .filterNot { it in negated }
            .distinct()
            .mapNotNull { allGroups[it] }
            .sortedByDescending { it.rank }
        if (result.isNotEmpty()) return result
        val defaultGroup = allGroups.values.firstOrNull { it.name.equals(DEFAULT_GROUP, true) }
        return if (defaultGroup != null && defaultGroup.id !in negated) listOf(defaultGroup) else emptyList()
    }

    /**
     * The player's own permissions first, then those of each group (highest rank first) followed
     * by the groups they inherit from.
     */
    fun getAllPermissions(groups: List<Group>, player: PermissionPlayerBase, plugin: NetworkManagerPlugin): List<Permission> {
        val result = ArrayList<Permission>(player.permissions)
        val seen = HashSet<Int>()
        for (group in groups) {
            if (!seen.add(group.id)) continue
            result.addAll(group.permissions)
            if (group is NMGroup) {
                for (parent in group.getAllParents()) {
                    if (seen.add(parent.id)) result.addAll(parent.permissions)
                }
            }
        }
        return result
    }

    /**
     * The nodes among the permissions that count on this server and world, in the same order.
     */
    fun calculatePermissions(server: String?, world: String?, permissions: List<Permission>, plugin: NetworkManagerPlugin): List<String> =
        permissions.filter { PermissionContainer.permissionApplies(plugin, it, server ?: "", world ?: "") }.map { it.permissionString }

    override fun getGroup(ladder: String): Group? = groups.filter { it.ladder.equals(ladder, true) }.maxByOrNull { it.rank }

    override fun getPrefix(ladder: String): String? = getGroup(ladder)?.getPrefix(currentServer ?: "")

    override fun getSuffix(ladder: String): String? = getGroup(ladder)?.getSuffix(currentServer ?: "")

    override fun getPrefixes(ladder: String): List<String> =
        groups.filter { it.ladder.equals(ladder, true) }.mapNotNull { it.getPrefix(currentServer ?: "") }

    override fun getSuffixes(ladder: String): List<String> =
        groups.filter { it.ladder.equals(ladder, true) }.mapNotNull { it.getSuffix(currentServer ?: "") }

    companion object {
        const val DEFAULT_GROUP = "default"
    }
}
