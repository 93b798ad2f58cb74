/*
 * Declares lookups of LuckPerms users, groups, prefixes, suffixes, permissions and meta values,
 * keyed by player UUID except for the name-based user and group lookups.
 */
package nl.rensavik.networkmanager.api.hooks

import net.luckperms.api.context.ImmutableContextSet
import net.luckperms.api.model.group.Group
import net.luckperms.api.model.user.User
import java.util.Optional
import java.util.UUID

interface LuckPermsHook {
    val isEnabled: Boolean
    fun getPermissionUser(name: String): User?
    fun getPermissionUser(uuid: UUID): User?
    fun getPrefix(uuid: UUID): String?
    fun getSuffix(uuid: UUID): String?
    fun getUserPrimaryGroup(uuid: UUID): Group?
    fun getUserPrimaryGroupName(uuid: UUID): String?
    fun getGroup(name: String): Group?
    fun getPermissions(uuid: UUID): List<String>
    fun getGroups(uuid: UUID): Set<Group>
    fun getGroupNames(uuid: UUID): List<String>
    fun getInheritedGroups(uuid: UUID): List<Group>
    fun getInheritedGroupNames(uuid: UUID): List<String>
    /**
     * Unlike the other lookups, this one takes a User rather than a UUID and returns an Optional
     * instead of a nullable value.
     */
    fun getContexts(user: User): Optional<ImmutableContextSet>
    fun getMetaValue(uuid: UUID, key: String): String?
}
