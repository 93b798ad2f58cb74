/*
 * Keeps permission groups, player memberships and permission nodes in SQL tables and serves them
 * to the platform code. The write operations ending in Base check storage with query, write with
 * update or insertReturningId, and once storage has changed call playerChanged or groupsChanged;
 * these reload the affected data here and, when a messaging service exists, send a reload message
 * to the other servers. loadGroups rebuilds the in-memory groups from five table reads, links
 * parents, and starts a repeating async task that runs removeExpired. Online players live in
 * permissionPlayers and are refreshed in place; other players are read on demand into a
 * StoredPermissionPlayer. Each database call takes its own connection from plugin.storage and
 * closes it afterwards.
 */
package nl.rensavik.networkmanager.common.models.permissions

import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.util.TriState
import nl.rensavik.networkmanager.api.Scheduler
import nl.rensavik.networkmanager.api.event.events.GroupPermissionExpiredEvent
import nl.rensavik.networkmanager.api.event.events.PlayerGroupExpiredEvent
import nl.rensavik.networkmanager.api.event.events.PlayerPermissionExpiredEvent
import nl.rensavik.networkmanager.api.models.permissions.CachedGroup
import nl.rensavik.networkmanager.api.models.permissions.Group
import nl.rensavik.networkmanager.api.models.permissions.Permission
import nl.rensavik.networkmanager.api.models.permissions.PermissionManager
import nl.rensavik.networkmanager.api.models.permissions.PermissionPlayer
import nl.rensavik.networkmanager.api.utils.Response
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.messaging.data.PermissionReloadData
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadPermissionGroupsMessageHandler
import nl.rensavik.networkmanager.common.messaging.handlers.ReloadPermissionPlayerMessageHandler
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

/**
 * NetworkManager's own permission system, stored in the nm_permissions_* tables. Groups are kept
 * in memory; the players online here are kept in [permissionPlayers] by the platform. Every
 * *Base operation writes storage, answers with a Response for the sender, reloads what changed
 * here and asks the other servers to do the same.
 *
 * Server and world are "" when a membership or node applies everywhere. Expiry dates are stored
 * as epoch milliseconds; expired entries are removed by a task that also posts the expiry events.
 */
abstract class PermissionManagerBase(protected val plugin: NetworkManagerPluginBase) : PermissionManager {
    /**
     * Groups by database id. loadGroups changes this map in place rather than replacing it, and
     * the async expiry task reads it while commands may reload it, hence the concurrent map.
     */
    override val groups: MutableMap<Int, NMGroup> = ConcurrentHashMap()

    /**
     * The permission players of the players online here, by uuid.
     */
    val permissionPlayers: MutableMap<UUID, PermissionPlayerBase> = ConcurrentHashMap()

    /**
     * Read through the plugin on each access; nothing is cached here.
     */
    val scheduler: Scheduler
        get() = plugin.scheduler

    /**
     * The format of expiry dates typed in commands, from the default language.
     */
    val permissionsDateFormat: DateFormat
        get() = SimpleDateFormat(plugin.getMessage(Message.PERMISSIONS_DATETIME_FORMAT))

    /**
     * Id of the repeating expiry task, or -1 when none runs. startExpiryTask sets it and onDisable
     * resets it.
     */
    private var expiryTaskId = -1

    /**
     * The module flag depends on the platform: a proxy reads PERMISSIONS_BUNGEE, any other
     * platform reads PERMISSIONS_SPIGOT, both from the cached values.
     */
    fun isEnabled(): Boolean {
        val module = if (plugin.platformType.isProxy) Module.PERMISSIONS_BUNGEE else Module.PERMISSIONS_SPIGOT
        return plugin.cacheManager.cachedValues.getBoolean(module)
    }

    /**
     * Creates the permission tables when missing, and the default group when there are no groups
     * yet.
     */
    open fun createDefaults() {
        // The tables are made first so that the count query below cannot fail on a missing table;
        // IF NOT EXISTS makes repeated calls harmless.
        TABLES.forEach { plugin.storage.createTable(it) }
        // An empty result, including one after a logged SQLException, counts as 0 groups, so the
        // default group insert is then attempted.
        val count = query("SELECT COUNT(*) AS amount FROM nm_permissions_groups;") { it.getInt("amount") }.firstOrNull() ?: 0
        if (count == 0) {
            // The default group gets rank 0 on DEFAULT_LADDER.
            update(
                "INSERT INTO nm_permissions_groups(`name`, `ladder`, `rank`) VALUES (?, ?, ?);",
                PermissionPlayerBase.DEFAULT_GROUP, DEFAULT_LADDER, 0
            )
            plugin.logger.info("Created the default permission group.")
        }
    }

    /**
     * Reads every group with its permissions, prefixes, suffixes and parents, replacing the
     * groups in memory, and starts the expiry task.
     */
    open fun loadGroups(log: Boolean) {
        // Permissions are grouped by group id; ORDER BY id keeps each group's list in insertion
        // order.
        val permissions = HashMap<Int, MutableList<Permission>>()
        query("SELECT `groupid`, `permission`, `world`, `server`, `expires` FROM nm_permissions_groupperms ORDER BY `id`;") {
            it.getInt("groupid") to permissionFromResultSet(it)
        }.forEach { (groupId, permission) -> permissions.getOrPut(groupId) { ArrayList() }.add(permission) }

        // Prefixes per group are keyed by server, with a NULL server read as "" (every server). A
        // later row for the same server overwrites an earlier one in the map.
        val prefixes = HashMap<Int, MutableMap<String, String>>()
        query("SELECT `groupid`, `prefix`, `server` FROM nm_permissions_groupprefixes;") {
            Triple(it.getInt("groupid"), it.getString("server") ?: "", it.getString("prefix"))
        }.forEach { (groupId, server, prefix) -> prefixes.getOrPut(groupId) { LinkedHashMap() }[server] = prefix }

        // Same shape as the prefixes: one suffix per server key, NULL server read as "".
        val suffixes = HashMap<Int, MutableMap<String, String>>()
        query("SELECT `groupid`, `suffix`, `server` FROM nm_permissions_groupsuffixes;") {
            Triple(it.getInt("groupid"), it.getString("server") ?: "", it.getString("suffix"))
        }.forEach { (groupId, server, suffix) -> suffixes.getOrPut(groupId) { LinkedHashMap() }[server] = suffix }

        // Parent ids are kept in insertion order per group; they are resolved to group objects
        // only after every group exists.
        val parents = HashMap<Int, MutableList<Int>>()
        query("SELECT `groupid`, `parentgroupid` FROM nm_permissions_groupparents ORDER BY `id`;") {
            it.getInt("groupid") to it.getInt("parentgroupid")
        }.forEach { (groupId, parentId) -> parents.getOrPut(groupId) { ArrayList() }.add(parentId) }

        // Groups without rows in a side table get empty collections, so every loaded group has
        // non-null permissions, affixes and parent ids.
        val loaded = query("SELECT `id`, `name`, `ladder`, `rank` FROM nm_permissions_groups;") {
            val id = it.getInt("id")
            NMGroup(
                id, it.getString("name"), it.getString("ladder"), it.getInt("rank"),
                permissions[id] ?: emptyList(), prefixes[id] ?: emptyMap(), suffixes[id] ?: emptyMap(),
                parents[id] ?: emptyList()
            )
        }.associateBy { it.id }
        // A second pass is needed because a parent may come later in the result than its child.
        // Ids with no loaded group are dropped: a group with parentIds [1, 9] where only group 1
        // exists gets group 1 as its only parent.
        loaded.values.forEach { group -> group.parents.addAll(group.parentIds.mapNotNull { loaded[it] }) }

        // Deleted groups are removed first, then the rest are overwritten. A concurrent reader
        // sees old entries until putAll replaces them, so the map is never emptied mid-reload
        // unless every group was deleted.
        groups.keys.retainAll(loaded.keys)
        groups.putAll(loaded)
        if (log) plugin.logger.info("Loaded ${groups.size} permission groups.")
        // Called on every load; startExpiryTask returns at once when a task is already running, so
        // reloads do not stack tasks.
        startExpiryTask()
    }

    /**
     * Stops the expiry task.
     */
    open fun onDisable() {
        // Resetting to -1 lets a later loadGroups start a new task.
        if (expiryTaskId != -1) {
            plugin.scheduler.stopRepeating(expiryTaskId)
            expiryTaskId = -1
        }
    }

    /**
     * Synchronized so that two concurrent loadGroups calls cannot both see -1 and start two tasks.
     */
    @Synchronized
    private fun startExpiryTask() {
        if (expiryTaskId != -1) return
        // Delay and period are both 60 in the scheduler's units; removeExpired runs off the main
        // thread.
        expiryTaskId = plugin.scheduler.runRepeatingAsync({ removeExpired() }, 60, 60)
    }

    /**
     * Case-insensitive scan of the groups in memory, so "Admin" and "admin" find the same group;
     * the first match in map order wins.
     */
    override fun getGroup(name: String): NMGroup? = groups.values.firstOrNull { it.name.equals(name, true) }

    /**
     * The next group up on the same ladder: the lowest rank above this group's.
     */
    fun getHigherGroup(group: Group): NMGroup? =
        groups.values.filter { it.ladder.equals(group.ladder, true) && it.rank > group.rank }.minByOrNull { it.rank }

    /**
     * The next group down on the same ladder: the highest rank below this group's.
     */
    fun getLowerGroup(group: Group): NMGroup? =
        groups.values.filter { it.ladder.equals(group.ladder, true) && it.rank < group.rank }.maxByOrNull { it.rank }

    /**
     * An unknown name gives null; a known name goes on to the uuid lookup below.
     */
    override fun getPermissionPlayer(name: String): PermissionPlayer? {
        val uuid = getConvertUUIDBase(name) ?: return null
        return getPermissionPlayer(uuid)
    }

    /**
     * The player online here, otherwise the stored data; null for a player the permission system
     * does not know.
     */
    override fun getPermissionPlayer(uuid: UUID): PermissionPlayerBase? {
        // An online player is returned as the live object, not re-read, so the caller sees what
        // this server uses.
        permissionPlayers[uuid]?.let { return it }
        // The existence check is needed because loadPermissionPlayerBase never returns null:
        // without a row it builds a default player.
        if (!playerExists(uuid)) return null
        return loadPermissionPlayerBase(uuid)
    }

    /**
     * Reads the player's memberships, own permissions and prefix/suffix. A player not in storage
     * comes back as a default player without any of them.
     */
    fun loadPermissionPlayerBase(uuid: UUID): PermissionPlayerBase {
        // No players row gives null here, which later sets isDefault and leaves prefix and suffix
        // empty; a NULL column is read as "".
        val row = query("SELECT `prefix`, `suffix` FROM nm_permissions_players WHERE `uuid`=?;", uuid.toString()) {
            Pair(it.getString("prefix") ?: "", it.getString("suffix") ?: "")
        }.firstOrNull()
        // Memberships in insertion order; a NULL server is read as "" (every server).
        val memberships = query(
            "SELECT `groupid`, `server`, `negated`, `expires` FROM nm_permissions_playergroups WHERE `playeruuid`=? ORDER BY `id`;",
            uuid.toString()
        ) {
            NMCachedGroup(it.getInt("groupid"), it.getString("server") ?: "", it.getBoolean("negated"), dateFromResultSet(it))
        }
        // Memberships are bucketed by server key; the map's key order decides which bucket comes
        // first.
        val cachedGroups = LinkedHashMap<String, List<CachedGroup>>()
        // The stable sort puts global memberships (false sorts before true) first while keeping id
        // order inside each server. Rows (A, "lobby"), (B, ""), (C, "lobby") give keys "" -> [B]
        // then "lobby" -> [A, C].
        memberships.sortedBy { it.server.isNotEmpty() }.forEach {
            // Each add builds a new list, so the lists stored in the map are never mutated
            // afterwards.
            cachedGroups[it.server] = (cachedGroups[it.server] ?: emptyList()) + it
        }
        val permissions = query(
            "SELECT `permission`, `world`, `server`, `expires` FROM nm_permissions_playerperms WHERE `playeruuid`=? ORDER BY `id`;",
            uuid.toString()
        ) { permissionFromResultSet(it) }
        // The last argument is true only when the player has no row in nm_permissions_players.
        return StoredPermissionPlayer(uuid, cachedGroups, permissions, row?.first ?: "", row?.second ?: "", plugin, row == null)
    }

    /**
     * Any row counts; the mapper only yields true per row found.
     */
    fun playerExists(uuid: UUID): Boolean =
        query("SELECT 1 FROM nm_permissions_players WHERE `uuid`=?;", uuid.toString()) { true }.isNotEmpty()

    /**
     * Null when the permission is not set for the player on that server and world.
     */
    override fun playerHasPermission(uuid: UUID, permission: String, world: String, server: String): CompletableFuture<Boolean?> =
        plugin.scheduler.future {
            // The player is read from storage even when online here, so the answer reflects stored
            // data for the requested server and world rather than the live player.
            val player = loadPermissionPlayerBase(uuid)
            // Groups are resolved for the requested server before permissions are gathered from
            // them.
            player.updateGroups(server)
            val allPermissions = player.getAllPermissions(player.groups, player, plugin)
            val container = PermissionContainer(allPermissions)
            // realPermissions are calculated for the given server and world, then the tri-state
            // lookup decides the result.
            container.realPermissions = player.calculatePermissions(server, world, allPermissions, plugin)
            // NOT_SET maps to null, so callers can tell "not set" from an explicit false.
            when (container.hasPermissionTriState(permission)) {
                TriState.TRUE -> true
                TriState.FALSE -> false
                TriState.NOT_SET -> null
            }
        }

    /**
     * Groups are reloaded before the online players, so the players are rebuilt after the group
     * map has changed.
     */
    override fun reloadGroups() {
        loadGroups(false)
        reloadPlayers()
    }

    override fun reloadPlayers() {
        // Keys of the concurrent map; a player leaving during the loop is skipped by reloadPlayer.
        permissionPlayers.keys.forEach { reloadPlayer(it) }
    }

    /**
     * Only players online here are reloaded; the live object is updated in place from fresh
     * storage data, so references to it stay valid.
     */
    override fun reloadPlayer(uuid: UUID) {
        val player = permissionPlayers[uuid] ?: return
        player.update(loadPermissionPlayerBase(uuid))
    }

    /**
     * A player online here, one in the player cache, one with stored permission data or a known
     * player name, in that order. A uuid typed as name is taken as it is.
     */
    fun getConvertUUIDBase(name: String): UUID? {
        // 36 characters is the length of a uuid in its usual text form; a name of that length that
        // does not parse falls through to the lookups below.
        if (name.length == 36) {
            runCatching { UUID.fromString(name) }.getOrNull()?.let { return it }
        }
        // Only players already in the cache are used at this step; no lookup is triggered here.
        plugin.cacheManager.cachedPlayers.getIfLoaded(name)?.let { return it.uuid }
        // The name comparison follows the table's utf8mb4_general_ci collation, which ignores case
        // in MySQL.
        query("SELECT `uuid` FROM nm_permissions_players WHERE `name`=?;", name) { it.getString("uuid") }
            .firstOrNull()?.let { return UUID.fromString(it) }
        // Last resort; may still be null for an unknown name.
        return plugin.cacheManager.cachedPlayers.getUUID(name)
    }

    /**
     * Null when the player has no row; a row with a NULL prefix gives "".
     */
    fun getPlayerOwnPrefixBase(uuid: UUID): String? =
        query("SELECT `prefix` FROM nm_permissions_players WHERE `uuid`=?;", uuid.toString()) { it.getString("prefix") ?: "" }.firstOrNull()

    /**
     * Null when the player has no row; a row with a NULL suffix gives "".
     */
    fun getPlayerOwnSuffixBase(uuid: UUID): String? =
        query("SELECT `suffix` FROM nm_permissions_players WHERE `uuid`=?;", uuid.toString()) { it.getString("suffix") ?: "" }.firstOrNull()

    // ---- players ----

    fun createPlayerBase(name: String, uuid: UUID): Response {
        // An existing row refuses the create; a negative update count marks a logged SQL failure.
        if (playerExists(uuid)) return Response(false, "Player $name already exists.")
        if (update("INSERT INTO nm_permissions_players(`uuid`, `name`) VALUES (?, ?);", uuid.toString(), name) < 0) {
            return Response(false, "Could not create player $name. Check console for errors.")
        }
        // Reloads the player here if online and tells the other servers.
        playerChanged(uuid)
        return Response(true, "Player $name has been created.")
    }

    /**
     * Removes the player with all memberships and own permissions.
     */
    fun deletePlayerBase(uuid: UUID): Response {
        // Children are deleted before the player row; the && chain stops at the first failing
        // statement, so later deletes are skipped.
        if (!playerExists(uuid)) return Response(false, "Player ${nameOf(uuid)} does not exist.")
        val deleted = update("DELETE FROM nm_permissions_playergroups WHERE `playeruuid`=?;", uuid.toString()) >= 0 &&
            update("DELETE FROM nm_permissions_playerperms WHERE `playeruuid`=?;", uuid.toString()) >= 0 &&
            update("DELETE FROM nm_permissions_players WHERE `uuid`=?;", uuid.toString()) >= 0
        // Runs even when a step failed, so caches follow whatever was deleted.
        playerChanged(uuid)
        return if (deleted) Response(true, "Player ${nameOf(uuid)} has been deleted.") else Response(false, "Could not delete player ${nameOf(uuid)}. Check console for errors.")
    }

    fun setPlayerPrefixBase(uuid: UUID, prefix: String): Response {
        // The UPDATE below matches nothing without a player row, so one is created first.
        ensurePlayer(uuid)
        // An empty prefix is stored as NULL; loadPermissionPlayerBase and getPlayerOwnPrefixBase
        // read that back as "".
        if (update("UPDATE nm_permissions_players SET `prefix`=? WHERE `uuid`=?;", prefix.ifEmpty { null }, uuid.toString()) < 0) {
            return Response(false, "Could not set the prefix. Check console for errors.")
        }
        playerChanged(uuid)
        return if (prefix.isEmpty()) Response(true, "The prefix of ${nameOf(uuid)} has been removed.") else Response(true, "The prefix of ${nameOf(uuid)} has been set to $prefix&7.")
    }

    fun setPlayerSuffixBase(uuid: UUID, suffix: String): Response {
        ensurePlayer(uuid)
        // An empty suffix is stored as NULL and read back as "", as with the prefix.
        if (update("UPDATE nm_permissions_players SET `suffix`=? WHERE `uuid`=?;", suffix.ifEmpty { null }, uuid.toString()) < 0) {
            return Response(false, "Could not set the suffix. Check console for errors.")
        }
        playerChanged(uuid)
        return if (suffix.isEmpty()) Response(true, "The suffix of ${nameOf(uuid)} has been removed.") else Response(true, "The suffix of ${nameOf(uuid)} has been set to $suffix&7.")
    }

    /**
     * A negated membership takes the group away on that server. The same membership twice is
     * refused.
     */
    fun addPlayerGroupBase(uuid: UUID, group: Group, server: String, negated: Boolean, expires: Date?): Response {
        // The membership needs a player row for getGroupMembersBase to find the player's name.
        ensurePlayer(uuid)
        // The duplicate check includes negated but not expires, so a group may be held both plain
        // and negated on one server, while a timed copy of an existing permanent membership is
        // refused.
        val exists = query(
            "SELECT 1 FROM nm_permissions_playergroups WHERE `playeruuid`=? AND `groupid`=? AND `server`=? AND `negated`=?;",
            uuid.toString(), group.id, server, negated
        ) { true }.isNotEmpty()
        if (exists) return Response(false, "Player already has the group ${group.name}${serverText(server)}.")
        // expires is stored as epoch milliseconds, or NULL for a permanent membership.
        if (update(
                "INSERT INTO nm_permissions_playergroups(`playeruuid`, `groupid`, `server`, `negated`, `expires`) VALUES (?, ?, ?, ?, ?);",
                uuid.toString(), group.id, server, negated, expires?.time
            ) < 0
        ) return Response(false, "Could not add the group ${group.name}. Check console for errors.")
        playerChanged(uuid)
        return Response(true, "Added ${if (negated) "negated " else ""}group ${group.name}${serverText(server)}${expiresText(expires)}.")
    }

    /**
     * Expiry matching as in removePlayerPermissionBase: null only a permanent membership,
     * TimeUtils.anyDate any, otherwise the one expiring at that date.
     */
    fun removePlayerGroupBase(uuid: UUID, group: Group, server: String, negated: Boolean, expires: Date?): Response {
        // With expires null the extra SQL is " AND `expires` IS NULL" and no parameter is added;
        // with a date it is " AND `expires`=?" plus that date's milliseconds.
        val (expiresSql, expiresParams) = expiresCondition(expires)
        val removed = update(
            "DELETE FROM nm_permissions_playergroups WHERE `playeruuid`=? AND `groupid`=? AND `server`=? AND `negated`=?$expiresSql;",
            uuid.toString(), group.id, server, negated, *expiresParams
        )
        if (removed < 0) return Response(false, "Could not remove the group ${group.name}. Check console for errors.")
        // Zero deleted rows means no membership matched all of uuid, group, server, negation and
        // expiry.
        if (removed == 0) return Response(false, "Player does not have the ${if (negated) "negated " else ""}group ${group.name}${serverText(server)}.")
        playerChanged(uuid)
        return Response(true, "Removed ${if (negated) "negated " else ""}group ${group.name}${serverText(server)}.")
    }

    fun addPlayerPermissionBase(uuid: UUID, permission: String, world: String, server: String, expires: Date?): Response {
        // The node needs a player row so the player is known to getConvertUUIDBase and
        // playerExists.
        ensurePlayer(uuid)
        // Server and world must match exactly; expires is not compared, so the same node with
        // another expiry is refused.
        val exists = query(
            "SELECT 1 FROM nm_permissions_playerperms WHERE `playeruuid`=? AND `permission`=? AND `world`=? AND `server`=?;",
            uuid.toString(), permission, world, server
        ) { true }.isNotEmpty()
        if (exists) return Response(false, "Player already has the permission $permission${serverText(server)}${worldText(world)}.")
        // expires is stored as epoch milliseconds, or NULL for a permanent node.
        if (update(
                "INSERT INTO nm_permissions_playerperms(`playeruuid`, `permission`, `world`, `server`, `expires`) VALUES (?, ?, ?, ?, ?);",
                uuid.toString(), permission, world, server, expires?.time
            ) < 0
        ) return Response(false, "Could not add the permission $permission. Check console for errors.")
        playerChanged(uuid)
        return Response(true, "Added permission $permission${serverText(server)}${worldText(world)}${expiresText(expires)}.")
    }

    /**
     * With expires null only a permanent node is removed, with TimeUtils.anyDate any expiry, and
     * otherwise only the node expiring at that date.
     */
    fun removePlayerPermissionBase(uuid: UUID, permission: String, world: String, server: String, expires: Date?): Response {
        // Same expiry matching as for group memberships, from expiresCondition.
        val (expiresSql, expiresParams) = expiresCondition(expires)
        val removed = update(
            "DELETE FROM nm_permissions_playerperms WHERE `playeruuid`=? AND `permission`=? AND `world`=? AND `server`=?$expiresSql;",
            uuid.toString(), permission, world, server, *expiresParams
        )
        if (removed < 0) return Response(false, "Could not remove the permission $permission. Check console for errors.")
        if (removed == 0) return Response(false, "Player does not have the permission $permission${serverText(server)}${worldText(world)}.")
        playerChanged(uuid)
        return Response(true, "Removed permission $permission${serverText(server)}${worldText(world)}.")
    }

    fun removePlayerPermissionsBase(uuid: UUID): Response {
        // Every own node of the player, on every server and world; memberships are left alone.
        val removed = update("DELETE FROM nm_permissions_playerperms WHERE `playeruuid`=?;", uuid.toString())
        if (removed < 0) return Response(false, "Could not clear the permissions. Check console for errors.")
        playerChanged(uuid)
        // The message reports the row count returned by the delete.
        return Response(true, "Removed $removed permissions.")
    }

    fun removePlayerPermissionsBase(uuid: UUID, server: String, world: String): Response {
        // Server and world match exactly, so "" removes only nodes stored for every server or
        // world, not all of them.
        val removed = update("DELETE FROM nm_permissions_playerperms WHERE `playeruuid`=? AND `server`=? AND `world`=?;", uuid.toString(), server, world)
        if (removed < 0) return Response(false, "Could not clear the permissions. Check console for errors.")
        playerChanged(uuid)
        return Response(true, "Removed $removed permissions${serverText(server)}${worldText(world)}.")
    }

    // ---- groups ----

    fun createGroupBase(name: String, ladder: String, rank: Int): Response {
        // The name check uses the groups in memory and ignores case.
        if (getGroup(name) != null) return Response(false, "Group $name already exists.")
        if (update("INSERT INTO nm_permissions_groups(`name`, `ladder`, `rank`) VALUES (?, ?, ?);", name, ladder, rank) < 0) {
            return Response(false, "Could not create group $name. Check console for errors.")
        }
        groupsChanged()
        return Response(true, "Group $name has been created.")
    }

    /**
     * Removes the group with its permissions, prefixes, suffixes, inheritance and memberships.
     */
    fun deleteGroupBase(groupId: Int): Response {
        // The group must be in memory; its name is kept for the message after the row is gone.
        val group = groups[groupId] ?: return Response(false, "Group $groupId does not exist.")
        // Dependent rows go before the group row. Each statement gets as many copies of groupId as
        // it has placeholders, so the parents statement binds it twice and removes the group both
        // as child and as parent. all stops at the first failure.
        val deleted = listOf(
            "DELETE FROM nm_permissions_groupperms WHERE `groupid`=?;",
            "DELETE FROM nm_permissions_groupprefixes WHERE `groupid`=?;",
            "DELETE FROM nm_permissions_groupsuffixes WHERE `groupid`=?;",
            "DELETE FROM nm_permissions_groupparents WHERE `groupid`=? OR `parentgroupid`=?;",
            "DELETE FROM nm_permissions_playergroups WHERE `groupid`=?;",
            "DELETE FROM nm_permissions_groups WHERE `id`=?;"
        ).all { sql -> update(sql, *Array(sql.count { it == '?' }) { groupId }) >= 0 }
        // Runs even when a step failed, so the groups here and elsewhere follow what was deleted.
        groupsChanged()
        return if (deleted) Response(true, "Group ${group.name} has been deleted.") else Response(false, "Could not delete group ${group.name}. Check console for errors.")
    }

    /**
     * A new group on the same ladder and rank with the same permissions, prefixes, suffixes and
     * parents.
     */
    fun cloneGroupBase(group: Group, newName: String): Response {
        if (getGroup(newName) != null) return Response(false, "Group $newName already exists.")
        // The new id comes from the generated key; null means the insert failed or returned no
        // key.
        val newId = insertReturningId("INSERT INTO nm_permissions_groups(`name`, `ladder`, `rank`) VALUES (?, ?, ?);", newName, group.ladder, group.rank)
            ?: return Response(false, "Could not create group $newName. Check console for errors.")
        val oldId = group.id
        // INSERT ... SELECT copies the rows of the old group with the new id, keeping world,
        // server and expiry. Player memberships are not copied, so nobody holds the clone yet.
        update("INSERT INTO nm_permissions_groupperms(`groupid`, `permission`, `world`, `server`, `expires`) SELECT ?, `permission`, `world`, `server`, `expires` FROM nm_permissions_groupperms WHERE `groupid`=?;", newId, oldId)
        update("INSERT INTO nm_permissions_groupprefixes(`groupid`, `prefix`, `server`) SELECT ?, `prefix`, `server` FROM nm_permissions_groupprefixes WHERE `groupid`=?;", newId, oldId)
        update("INSERT INTO nm_permissions_groupsuffixes(`groupid`, `suffix`, `server`) SELECT ?, `suffix`, `server` FROM nm_permissions_groupsuffixes WHERE `groupid`=?;", newId, oldId)
        // Only the clone's own parents are copied; groups inheriting from the original do not
        // inherit from the clone.
        update("INSERT INTO nm_permissions_groupparents(`groupid`, `parentgroupid`) SELECT ?, `parentgroupid` FROM nm_permissions_groupparents WHERE `groupid`=?;", newId, oldId)
        groupsChanged()
        return Response(true, "Group ${group.name} has been cloned to $newName.")
    }

    fun setGroupNameBase(groupId: Int, name: String): Response {
        // The group is looked up in memory by id.
        val group = groups[groupId] ?: return Response(false, "Group $groupId does not exist.")
        // Because getGroup ignores case, renaming a group to its own name in another case is
        // refused.
        if (getGroup(name) != null) return Response(false, "Group $name already exists.")
        return groupUpdate("UPDATE nm_permissions_groups SET `name`=? WHERE `id`=?;", name, groupId) {
            "Group ${group.name} has been renamed to $name."
        }
    }

    fun setGroupLadderBase(groupId: Int, ladder: String): Response {
        // Ladders are free text with no check; ladder matching in getHigherGroup and getLowerGroup
        // ignores case.
        val group = groups[groupId] ?: return Response(false, "Group $groupId does not exist.")
        return groupUpdate("UPDATE nm_permissions_groups SET `ladder`=? WHERE `id`=?;", ladder, groupId) {
            "The ladder of group ${group.name} has been set to $ladder."
        }
    }

    fun setGroupRankBase(groupId: Int, rank: Int): Response {
        // No uniqueness check: two groups may share a rank on one ladder.
        val group = groups[groupId] ?: return Response(false, "Group $groupId does not exist.")
        return groupUpdate("UPDATE nm_permissions_groups SET `rank`=? WHERE `id`=?;", rank, groupId) {
            "The rank of group ${group.name} has been set to $rank."
        }
    }

    fun addGroupPermissionBase(group: Group, permission: String, world: String, server: String, expires: Date?): Response {
        // Server and world must match exactly; expires is not compared, as for player nodes.
        val exists = query(
            "SELECT 1 FROM nm_permissions_groupperms WHERE `groupid`=? AND `permission`=? AND `world`=? AND `server`=?;",
            group.id, permission, world, server
        ) { true }.isNotEmpty()
        if (exists) return Response(false, "Group ${group.name} already has the permission $permission${serverText(server)}${worldText(world)}.")
        return groupUpdate(
            "INSERT INTO nm_permissions_groupperms(`groupid`, `permission`, `world`, `server`, `expires`) VALUES (?, ?, ?, ?, ?);",
            group.id, permission, world, server, expires?.time
        ) { "Added permission $permission to group ${group.name}${serverText(server)}${worldText(world)}${expiresText(expires)}." }
    }

    /**
     * Expiry matching as in removePlayerPermissionBase.
     */
    fun removeGroupPermissionBase(group: Group, permission: String, world: String, server: String, expires: Date?): Response {
        // Expiry matching comes from expiresCondition.
        val (expiresSql, expiresParams) = expiresCondition(expires)
        val removed = update(
            "DELETE FROM nm_permissions_groupperms WHERE `groupid`=? AND `permission`=? AND `world`=? AND `server`=?$expiresSql;",
            group.id, permission, world, server, *expiresParams
        )
        if (removed < 0) return Response(false, "Could not remove the permission $permission. Check console for errors.")
        if (removed == 0) return Response(false, "Group ${group.name} does not have the permission $permission${serverText(server)}${worldText(world)}.")
        groupsChanged()
        return Response(true, "Removed permission $permission from group ${group.name}${serverText(server)}${worldText(world)}.")
    }

    /**
     * Removes all the group's nodes; prefixes, suffixes and parents stay.
     */
    fun removeGroupPermissionsBase(group: Group): Response =
        groupUpdate("DELETE FROM nm_permissions_groupperms WHERE `groupid`=?;", group.id) { "Removed all permissions of group ${group.name}." }

    /**
     * A group cannot inherit from itself or from a group that already inherits from it.
     */
    fun addGroupParentBase(group: Group, parent: Group): Response {
        // Self-inheritance is refused before the group maps are consulted.
        if (group.id == parent.id) return Response(false, "A group cannot inherit from itself.")
        val parentGroup = groups[parent.id] ?: return Response(false, "Group ${parent.name} does not exist.")
        // If the child already appears among the parent's ancestors, the new link would close a
        // cycle. With A inheriting from B, making B inherit from A is refused because A's
        // ancestors include B.
        if (parentGroup.getAllParents().any { it.id == group.id }) {
            return Response(false, "Group ${parent.name} already inherits from ${group.name}.")
        }
        // The direct link is checked against the parent ids in memory, not storage.
        if ((groups[group.id]?.parentIds ?: emptyList()).contains(parent.id)) {
            return Response(false, "Group ${group.name} already inherits from ${parent.name}.")
        }
        return groupUpdate("INSERT INTO nm_permissions_groupparents(`groupid`, `parentgroupid`) VALUES (?, ?);", group.id, parent.id) {
            "Group ${group.name} now inherits from ${parent.name}."
        }
    }

    fun removeGroupParentBase(group: Group, parent: Group): Response {
        // Only the direct link is removed; inheritance through other groups stays.
        val removed = update("DELETE FROM nm_permissions_groupparents WHERE `groupid`=? AND `parentgroupid`=?;", group.id, parent.id)
        if (removed < 0) return Response(false, "Could not remove the parent. Check console for errors.")
        if (removed == 0) return Response(false, "Group ${group.name} does not inherit from ${parent.name}.")
        groupsChanged()
        return Response(true, "Group ${group.name} no longer inherits from ${parent.name}.")
    }

    /**
     * An empty prefix removes the one for that server. Server "" or "all" stands for every server.
     */
    fun setGroupPrefixBase(group: Group, prefix: String, server: String): Response =
        setGroupAffix("nm_permissions_groupprefixes", "prefix", group, prefix, server)

    fun setGroupSuffixBase(group: Group, suffix: String, server: String): Response =
        setGroupAffix("nm_permissions_groupsuffixes", "suffix", group, suffix, server)

    private fun setGroupAffix(table: String, column: String, group: Group, value: String, server: String): Response {
        // "all" in any case becomes "", the key for every server.
        val serverKey = if (server.equals("all", true)) "" else server
        // COALESCE makes a NULL server match "", so both forms of a global prefix are removed
        // before the new one is written, leaving one row per server.
        if (update("DELETE FROM $table WHERE `groupid`=? AND COALESCE(`server`, '')=?;", group.id, serverKey) < 0) {
            return Response(false, "Could not set the $column. Check console for errors.")
        }
        // An empty value stops after the delete, which is how a prefix or suffix is removed.
        if (value.isEmpty()) {
            groupsChanged()
            return Response(true, "Removed the $column of group ${group.name}${serverText(serverKey)}.")
        }
        // The global key is stored as "" rather than NULL; loadGroups reads both as "".
        return groupUpdate("INSERT INTO $table(`groupid`, `$column`, `server`) VALUES (?, ?, ?);", group.id, value, serverKey) {
            "The $column of group ${group.name}${serverText(serverKey)} has been set to $value&7."
        }
    }

    /**
     * Names of the players holding the group (not negated) on any server.
     */
    fun getGroupMembersBase(group: Group): List<String> =
        query(
            "SELECT DISTINCT p.`name` FROM nm_permissions_playergroups g JOIN nm_permissions_players p ON p.`uuid`=g.`playeruuid` WHERE g.`groupid`=? AND g.`negated`=? ORDER BY p.`name`;",
            group.id, false
        ) { it.getString("name") }

    // ---- expiry ----

    /**
     * Deletes the memberships and nodes whose expiry date has passed and posts an event for each.
     */
    fun removeExpired() {
        // One timestamp for all three passes; an entry expiring exactly now is kept until the next
        // run because of the strict comparison.
        val now = System.currentTimeMillis()
        val changedPlayers = HashSet<UUID>()
        var changedGroups = false

        // Expired rows are read first, then deleted one by one by id.
        query("SELECT `id`, `playeruuid`, `permission`, `world`, `server`, `expires` FROM nm_permissions_playerperms WHERE `expires` IS NOT NULL AND `expires`<?;", now) {
            Triple(it.getInt("id"), UUID.fromString(it.getString("playeruuid")), permissionFromResultSet(it))
        }.forEach { (id, uuid, permission) ->
            if (update("DELETE FROM nm_permissions_playerperms WHERE `id`=?;", id) > 0) {
                changedPlayers.add(uuid)
                plugin.eventBus.post(PlayerPermissionExpiredEvent(uuid, permission))
            }
        }

        // Expired memberships, negated ones included, rebuilt as cached groups for the event.
        query("SELECT `id`, `playeruuid`, `groupid`, `server`, `negated`, `expires` FROM nm_permissions_playergroups WHERE `expires` IS NOT NULL AND `expires`<?;", now) {
            Triple(
                it.getInt("id"), UUID.fromString(it.getString("playeruuid")),
                NMCachedGroup(it.getInt("groupid"), it.getString("server") ?: "", it.getBoolean("negated"), dateFromResultSet(it))
            )
        }.forEach { (id, uuid, cachedGroup) ->
            if (update("DELETE FROM nm_permissions_playergroups WHERE `id`=?;", id) > 0) {
                changedPlayers.add(uuid)
                plugin.eventBus.post(PlayerGroupExpiredEvent(uuid, cachedGroup))
            }
        }

        // Expired group nodes; a group no longer in memory is still cleaned in storage.
        query("SELECT `id`, `groupid`, `permission`, `world`, `server`, `expires` FROM nm_permissions_groupperms WHERE `expires` IS NOT NULL AND `expires`<?;", now) {
            Triple(it.getInt("id"), it.getInt("groupid"), permissionFromResultSet(it))
        }.forEach { (id, groupId, permission) ->
            if (update("DELETE FROM nm_permissions_groupperms WHERE `id`=?;", id) > 0) {
                changedGroups = true
                // The event needs the group object, so it is skipped when the group is not loaded.
                groups[groupId]?.let { plugin.eventBus.post(GroupPermissionExpiredEvent(it, permission)) }
            }
        }

        // One group reload after all passes, and one reload per affected player; the set ensures a
        // player with several expired entries is reloaded once.
        if (changedGroups) groupsChanged()
        changedPlayers.forEach { playerChanged(it) }
    }

    // ---- reloading here and elsewhere ----

    private fun playerChanged(uuid: UUID) {
        // The local reload comes first and is a no-op for a player not online here.
        reloadPlayer(uuid)
        // Without a messaging service only this server's data is refreshed.
        if (!plugin.messagingServiceManager.hasService()) return
        // The message carries the player uuid, this server's id and its name.
        plugin.messagingServiceManager.getHandler(ReloadPermissionPlayerMessageHandler::class)
            .send(PermissionReloadData(uuid, plugin.bootstrap.serverId, plugin.serverName))
    }

    private fun groupsChanged() {
        // Reloads all groups and every online player here, then tells the other servers,
        // identified by this server's id.
        reloadGroups()
        if (!plugin.messagingServiceManager.hasService()) return
        plugin.messagingServiceManager.getHandler(ReloadPermissionGroupsMessageHandler::class).send(plugin.bootstrap.serverId)
    }

    /**
     * The message lambda runs only on success; a failed write returns a generic error without
     * reloading.
     */
    private fun groupUpdate(sql: String, vararg params: Any?, message: () -> String): Response {
        if (update(sql, *params) < 0) return Response(false, "Could not change the group. Check console for errors.")
        groupsChanged()
        return Response(true, message())
    }

    /**
     * Memberships, nodes and prefixes of a player need a player row; it is made on first use with
     * the player's known name.
     */
    private fun ensurePlayer(uuid: UUID) {
        // Existing rows are left alone; the insert's result is not checked.
        if (playerExists(uuid)) return
        // The name comes from nameOf, so an unknown player is stored with the uuid text as name.
        update("INSERT INTO nm_permissions_players(`uuid`, `name`) VALUES (?, ?);", uuid.toString(), nameOf(uuid))
    }

    /**
     * Falls back to the uuid text when the player cache has no name.
     */
    private fun nameOf(uuid: UUID): String = plugin.cacheManager.cachedPlayers.getName(uuid) ?: uuid.toString()

    // ---- SQL ----

    private fun expiresCondition(expires: Date?): Pair<String, Array<Any?>> = when {
        expires == null -> Pair(" AND `expires` IS NULL", emptyArray())
        // Date equality compares milliseconds, so any Date equal to TimeUtils.anyDate drops the
        // expiry condition and matches every expiry.
        expires == TimeUtils.anyDate -> Pair("", emptyArray())
        else -> Pair(" AND `expires`=?", arrayOf(expires.time))
    }

    /**
     * NULL server or world is read as "", the value for every server or world.
     */
    private fun permissionFromResultSet(resultSet: ResultSet): NMPermission = NMPermission(
        resultSet.getString("permission"),
        resultSet.getString("server") ?: "",
        resultSet.getString("world") ?: "",
        dateFromResultSet(resultSet)
    )

    /**
     * getLong returns 0 for SQL NULL, so wasNull is needed to tell a permanent entry from one
     * expiring at epoch 0.
     */
    private fun dateFromResultSet(resultSet: ResultSet): Date? {
        val expires = resultSet.getLong("expires")
        return if (resultSet.wasNull()) null else Date(expires)
    }

    /**
     * JDBC parameters are 1-based, hence index + 1; types not listed go to setObject.
     */
    private fun bind(statement: PreparedStatement, params: Array<out Any?>) {
        params.forEachIndexed { index, param ->
            when (param) {
                null -> statement.setNull(index + 1, Types.NULL)
                is String -> statement.setString(index + 1, param)
                is Int -> statement.setInt(index + 1, param)
                is Long -> statement.setLong(index + 1, param)
                is Boolean -> statement.setBoolean(index + 1, param)
                else -> statement.setObject(index + 1, param)
            }
        }
    }

    /**
     * The rows mapped, or an empty list after an SQLException (which is logged).
     */
    private fun <T> query(sql: String, vararg params: Any?, mapper: (ResultSet) -> T): List<T> {
        // Rows are collected into a fresh list; on an exception the rows mapped so far are still
        // returned.
        val result = ArrayList<T>()
        try {
            // use closes the result set, statement and connection in reverse order, also when
            // mapping throws.
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { statement ->
                    bind(statement, params)
                    statement.executeQuery().use { resultSet ->
                        while (resultSet.next()) result.add(mapper(resultSet))
                    }
                }
            }
        } catch (ex: SQLException) {
            // Only SQLException is caught; an exception from a mapper, such as a bad uuid string,
            // propagates to the caller.
            ex.printStackTrace()
        }
        return result
    }

    /**
     * The number of changed rows, or -1 after an SQLException (which is logged).
     */
    private fun update(sql: String, vararg params: Any?): Int {
        // The callers read any negative value as failure and 0 as "nothing matched".
        return try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql).use { statement ->
                    bind(statement, params)
                    // executeUpdate returns the affected row count, which the remove operations
                    // use to tell "not found" from success.
                    statement.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            -1
        }
    }

    /**
     * The generated key is read from the same statement that did the insert.
     */
    private fun insertReturningId(sql: String, vararg params: Any?): Int? {
        return try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS).use { statement ->
                    bind(statement, params)
                    statement.executeUpdate()
                    // Null when the driver returned no generated key.
                    statement.generatedKeys.use { keys -> if (keys.next()) keys.getInt(1) else null }
                }
            }
        } catch (ex: SQLException) {
            // SQL errors give null, which cloneGroupBase reports as a failed create.
            ex.printStackTrace()
            null
        }
    }

    /**
     * Empty server means every server, so nothing is added to the message.
     */
    private fun serverText(server: String): String = if (server.isEmpty()) "" else " on server $server"

    /**
     * Empty world means every world, so nothing is added to the message.
     */
    private fun worldText(world: String): String = if (world.isEmpty()) "" else " in world $world"

    /**
     * Permanent entries get no "until" text; the date is formatted with a format built anew from
     * the message on each call.
     */
    private fun expiresText(expires: Date?): String = if (expires == null) "" else " until ${permissionsDateFormat.format(expires)}"

    /**
     * Stored data of a player who is not online here; its groups and permissions are those that
     * apply on every server.
     */
    private class StoredPermissionPlayer(
        override val uuid: UUID,
        cachedGroups: LinkedHashMap<String, List<CachedGroup>>,
        permissions: List<Permission>,
        prefix: String,
        suffix: String,
        plugin: NetworkManagerPluginBase,
        isDefault: Boolean
    ) : PermissionPlayerBase(cachedGroups, permissions, prefix, suffix, plugin, isDefault) {
        /**
         * Permissions are computed once at construction, so the object is usable without a
         * separate call.
         */
        init {
            recalculate()
        }

        /**
         * After taking over new data, the computed permissions are rebuilt to match it.
         */
        override fun update(base: PermissionPlayerBase) {
            super.update(base)
            recalculate()
        }

        /**
         * Changing the groups rebuilds the computed permissions as well.
         */
        override fun setGroups(groups: LinkedHashMap<String, List<CachedGroup>>) {
            super.setGroups(groups)
            recalculate()
        }

        private fun recalculate() {
            // Null server and world are passed here.
            updateGroups(null)
            val allPerms = getAllPermissions(groups, this, plugin)
            // realPermissions are computed from the gathered nodes before allPermissions is set to
            // them.
            realPermissions = calculatePermissions(null, null, allPerms, plugin)
            allPermissions = allPerms
        }
    }

    companion object {
        /**
         * Matches the column default of the ladder column in nm_permissions_groups.
         */
        const val DEFAULT_LADDER = "default"

        /**
         * The permission tables; the prefix and suffix tables match the main schema.
         */
        private val TABLES = listOf(
            "CREATE TABLE IF NOT EXISTS nm_permissions_groups (" +
                "`id` INT NOT NULL AUTO_INCREMENT, `name` VARCHAR(64) NOT NULL, `ladder` VARCHAR(64) NOT NULL DEFAULT 'default', " +
                "`rank` INT NOT NULL DEFAULT 0, PRIMARY KEY (`id`), UNIQUE KEY `nm_permissions_groups_name_uindex` (`name`)" +
                ") DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;",
            "CREATE TABLE IF NOT EXISTS nm_permissions_groupparents (" +
                "`id` INT NOT NULL AUTO_INCREMENT, `groupid` INT NOT NULL, `parentgroupid` INT NOT NULL, PRIMARY KEY (`id`)" +
                ") DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;",
            "CREATE TABLE IF NOT EXISTS nm_permissions_groupperms (" +
                "`id` INT NOT NULL AUTO_INCREMENT, `groupid` INT NOT NULL, `permission` VARCHAR(256) NOT NULL, " +
                "`world` VARCHAR(64) NOT NULL DEFAULT '', `server` VARCHAR(64) NOT NULL DEFAULT '', `expires` BIGINT DEFAULT NULL, PRIMARY KEY (`id`)" +
                ") DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;",
            "CREATE TABLE IF NOT EXISTS nm_permissions_groupprefixes (" +
                "`id` INT NOT NULL AUTO_INCREMENT, `groupid` INT NOT NULL, `prefix` VARCHAR(256) NOT NULL, `server` VARCHAR(64) DEFAULT NULL, PRIMARY KEY (`id`)" +
                ") DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;",
            "CREATE TABLE IF NOT EXISTS nm_permissions_groupsuffixes (" +
                "`id` INT NOT NULL AUTO_INCREMENT, `groupid` INT NOT NULL, `suffix` VARCHAR(256) NOT NULL, `server` VARCHAR(64) DEFAULT NULL, PRIMARY KEY (`id`)" +
                ") DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;",
            "CREATE TABLE IF NOT EXISTS nm_permissions_players (" +
                "`uuid` VARCHAR(36) NOT NULL, `name` VARCHAR(64) NOT NULL, `prefix` VARCHAR(256) DEFAULT NULL, `suffix` VARCHAR(256) DEFAULT NULL, PRIMARY KEY (`uuid`)" +
                ") DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;",
            "CREATE TABLE IF NOT EXISTS nm_permissions_playergroups (" +
                "`id` INT NOT NULL AUTO_INCREMENT, `playeruuid` VARCHAR(36) NOT NULL, `groupid` INT NOT NULL, " +
                "`server` VARCHAR(64) NOT NULL DEFAULT '', `negated` BOOLEAN NOT NULL DEFAULT FALSE, `expires` BIGINT DEFAULT NULL, PRIMARY KEY (`id`)" +
                ") DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;",
            "CREATE TABLE IF NOT EXISTS nm_permissions_playerperms (" +
                "`id` INT NOT NULL AUTO_INCREMENT, `playeruuid` VARCHAR(36) NOT NULL, `permission` VARCHAR(256) NOT NULL, " +
                "`world` VARCHAR(64) NOT NULL DEFAULT '', `server` VARCHAR(64) NOT NULL DEFAULT '', `expires` BIGINT DEFAULT NULL, PRIMARY KEY (`id`)" +
                ") DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_general_ci;"
        )
    }
}
