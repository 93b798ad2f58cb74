/*
 * Keeps the proxy's servers and server groups in two concurrent maps keyed by their stored names,
 * refilled from storage by loadFromStorage and read by name, case-insensitive name or numeric id.
 * Server groups hold member server ids, which getServerFromGroup turns into cached servers and
 * passes to a balance method chosen per call. Both maps can be mirrored into Redis hashes for
 * other servers, but only when Redis is the messaging service. The *Base commands return a
 * Response for the caller instead of throwing, and after group membership changes they recompute
 * each server's group list.
 */
package nl.rensavik.networkmanager.common.modules

import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedServers
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethod
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethodType
import nl.rensavik.networkmanager.api.utils.DBDocument
import nl.rensavik.networkmanager.api.utils.GsonUtils
import nl.rensavik.networkmanager.api.utils.Response
import nl.rensavik.networkmanager.common.messaging.redis.Redis
import nl.rensavik.networkmanager.common.models.servers.NMServerBase
import nl.rensavik.networkmanager.common.models.servers.NMServerGroup
import nl.rensavik.networkmanager.common.models.servers.balancer.ProgressiveLowestMethod
import nl.rensavik.networkmanager.common.models.servers.balancer.RandomFillerMethod
import nl.rensavik.networkmanager.common.models.servers.balancer.RandomLowestMethod
import nl.rensavik.networkmanager.common.models.servers.balancer.RandomMethod
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

/**
 * The server manager's servers (nm_servers) and server groups (nm_server_groups), keyed by name.
 * Every *Base operation writes storage first and only touches the cache when that succeeded;
 * platforms register the servers with the proxy.
 */
abstract class NMCachedServersBase(val plugin: NetworkManagerPluginBase) : CacheModule(ModuleName.SERVERS), CachedServers {
    /**
     * Concurrent maps let the async Redis writers and lookups iterate while commands add or remove
     * entries; their iterators are weakly consistent and do not throw on concurrent change.
     */
    override val servers: MutableMap<String, Server> = ConcurrentHashMap()
    /**
     * Keyed by groupName exactly as stored; lookups by other casing go through the linear scan in
     * getServerGroup.
     */
    override val serverGroups: MutableMap<String, ServerGroup> = ConcurrentHashMap()

    /**
     * True while reload refills the maps; the status task skips its run meanwhile.
     */
    var reloading = false
    val isReloading: Boolean get() = reloading

    /**
     * Set once the servers were registered with the proxy for the first time.
     */
    var isStarted = false

    /**
     * Logs failed pings of the status task when on.
     */
    var debug = false

    /**
     * loadFromStorage stores the returned server itself, reloadServerBase uses only its name, and
     * updateServer ignores the result.
     */
    abstract fun serverFromDBDocument(dbDocument: DBDocument): NMServerBase
    /**
     * Read the camelCase Redis fields written by cacheServersToRedis and cacheServerGroupsToRedis,
     * not the lower-case storage columns.
     */
    abstract fun fromMapServer(map: Map<String, String>): Server
    abstract fun fromMapServerGroup(map: Map<String, String>): ServerGroup
    abstract fun registerServers()
    /**
     * Called with the canonical cached name after a reload, and after an address change of a
     * server that was registered.
     */
    abstract fun registerServer(serverName: String)

    /**
     * Refills both maps from storage and drops what storage no longer holds.
     */
    protected fun loadFromStorage() {
        // Copies taken before the maps are refilled in place, so any key the database no
        // longer returns can be pruned afterwards while readers still see the old entries
        // during the load.
        val oldServers = HashMap(servers)
        val oldServerGroups = HashMap(serverGroups)
        // Names seen in this pass; anything in the old copy but not here is pruned below.
        val loadedServers = HashSet<String>()
        val loadedServerGroups = HashSet<String>()

        // Each row overwrites the map entry of the same name, so if two rows share a name the
        // later row wins and the name is recorded once.
        val dbResultServerGroups = plugin.storage.dao.serversDao.getServerGroups()
        while (dbResultServerGroups.hasNext()) {
            val dbDocument = dbResultServerGroups.next()
            val serverGroup = serverGroupFromDBDocument(dbDocument)
            serverGroups[serverGroup.groupName] = serverGroup
            loadedServerGroups.add(serverGroup.groupName)
        }

        // Servers are read the same way; a failing row throws out of this method with the maps
        // partly refilled and nothing pruned yet.
        val dbResultServers = plugin.storage.dao.serversDao.getServers()
        while (dbResultServers.hasNext()) {
            val dbDocument = dbResultServers.next()
            val server = serverFromDBDocument(dbDocument)
            servers[server.serverName] = server
            loadedServers.add(server.serverName)
        }

        // Drop cached entries that are no longer in the database
        for (s in oldServers.keys) {
            // For example, old keys {a, b} and loaded {b, c}: a is removed, b is replaced and c
            // stays. A key added by other code after the copy was taken is not in the old copy, so
            // it is never pruned here.
            if (loadedServers.contains(s)) continue
            servers.remove(s)
        }

        for (s in oldServerGroups.keys) {
            if (loadedServerGroups.contains(s)) continue
            serverGroups.remove(s)
        }
    }

    /**
     * The exact key hit is a map lookup; only a miss scans all servers, so "lobby" finds a server
     * stored as "Lobby". When two names differ only by case, which one the scan returns depends on
     * map iteration order.
     */
    override fun getServer(serverName: String): Server? =
        servers[serverName] ?: servers.values.firstOrNull { it.serverName.equals(serverName, true) }

    /**
     * A linear scan; null when no cached server has this id.
     */
    override fun getServer(id: Int): Server? = servers.values.firstOrNull { it.id == id }

    override fun getServerGroup(groupName: String): ServerGroup? =
        serverGroups[groupName] ?: serverGroups.values.firstOrNull { it.groupName.equals(groupName, true) }

    /**
     * Returns a new list, so callers may keep or change it without touching the map.
     */
    fun getServers(predicate: (Server) -> Boolean): List<Server> = servers.values.filter(predicate)

    /**
     * The groups the server with this id belongs to.
     */
    fun getServerGroups(serverId: Int): List<ServerGroup> = serverGroups.values.filter { it.serverIds.contains(serverId) }

    /**
     * A server of the group picked by the group's own balance method.
     */
    fun getServerFromGroup(player: Player, serverGroup: ServerGroup): Server? =
        getServerFromGroup(player, serverGroup, serverGroup.balanceMethodType)

    fun getServerFromGroup(player: Player, serverGroup: ServerGroup, balanceMethodType: BalanceMethodType): Server? {
        // Ids with no cached server are dropped silently, so an empty group, or one whose ids all
        // miss the cache, hands an empty list to the balance method.
        val groupServers = serverGroup.serverIds.mapNotNull { getServer(it) }
        return balanceMethod(balanceMethodType).getServerTarget(groupServers, player)
    }

    /**
     * Any online server the player may join, picked at random.
     */
    fun getRandomOnlineServer(player: Player): Server? = RandomMethod().getServerTarget(servers.values.toList(), player)

    /**
     * A fresh instance is built on every call, so nothing stored on a balance method instance
     * carries over to the next pick. The when has no else branch, so a new enum constant must be
     * mapped here before the code compiles.
     */
    private fun balanceMethod(type: BalanceMethodType): BalanceMethod = when (type) {
        BalanceMethodType.RANDOM -> RandomMethod()
        BalanceMethodType.RANDOM_LOWEST -> RandomLowestMethod()
        BalanceMethodType.RANDOM_FILLER -> RandomFillerMethod()
        BalanceMethodType.PROGRESSIVE_LOWEST -> ProgressiveLowestMethod()
    }

    /**
     * The servers column holds the JSON array of member server ids; rows without a balance method
     * column use RANDOM.
     */
    fun serverGroupFromDBDocument(dbDocument: DBDocument): ServerGroup {
        // The anonymous TypeToken subclass keeps the generic type HashSet<Int>, so Gson builds Int
        // elements instead of its default Double numbers; "[1,4,7]" becomes {1, 4, 7}.
        val type = object : TypeToken<HashSet<Int>>() {}.type
        // A JSON null makes fromJson return null, which is replaced by an empty set, so serverIds
        // is never null.
        val serverIds: HashSet<Int> = GsonUtils.gson.fromJson(dbDocument.getString("servers"), type) ?: HashSet()
        val serverGroup = NMServerGroup(dbDocument.getInt("id"), dbDocument.getString("groupname"), serverIds)
        // The stored name is upper-cased first, so "random_lowest" maps to RANDOM_LOWEST; an
        // unknown name makes valueOf throw, runCatching turns that into null, and the group keeps
        // its default.
        dbDocument.getStringNullable("balancemethodtype")?.let { name ->
            runCatching { BalanceMethodType.valueOf(name.uppercase()) }.getOrNull()?.let { serverGroup.balanceMethodType = it }
        }
        return serverGroup
    }

    /**
     * Player lists and counts are read live from the proxy, so only the copy kept in Redis for
     * the other servers needs refreshing.
     */
    override fun updateServerCache() {
        cacheServersToRedis()
    }

    /**
     * Writes every server as a Redis hash (nm:servers:<name>) in the form fromMapServer reads.
     * Does nothing unless Redis is the messaging service.
     */
    fun cacheServersToRedis() {
        // Bails out before scheduling anything when there is no Redis service.
        val redis = redis() ?: return
        plugin.scheduler.runAsync {
            // A null connection skips the write; use closes the connection after the loop, also
            // when hset throws.
            redis.getRedisConnection()?.use { jedis ->
                for (server in servers.values) {
                    val map = HashMap<String, String>()
                    map["id"] = server.id.toString()
                    map["serverName"] = server.serverName
                    map["displayName"] = server.displayName
                    map["ip"] = server.ip
                    map["port"] = server.port.toString()
                    // A server without a motd gets no motd field at all, rather than the text
                    // "null".
                    server.motd?.let { map["motd"] = it }
                    map["restricted"] = server.restricted.toString()
                    map["online"] = server.online.toString()
                    // Group names joined with ", ", e.g. "lobby, hub"; a server in no group gets
                    // an empty field.
                    map["serverGroups"] = server.serverGroups.joinToString(", ") { it.groupName }
                    map["playerCount"] = server.playerCount.toString()
                    // One hash per server, keyed by its exact cached name.
                    jedis.hset("nm:servers:${server.serverName}", map)
                }
            }
        }
    }

    /**
     * Writes every group as a Redis hash (nm:servergroups:<name>); the member ids are stored as
     * one character per id, as fromMapServerGroup reads them.
     */
    fun cacheServerGroupsToRedis() {
        val redis = redis() ?: return
        plugin.scheduler.runAsync {
            redis.getRedisConnection()?.use { jedis ->
                for (serverGroup in serverGroups.values) {
                    val map = HashMap<String, String>()
                    map["id"] = serverGroup.id.toString()
                    map["groupName"] = serverGroup.groupName
                    // Each id becomes the character with that code, so ids {65, 66} are written as
                    // "AB"; the order follows set iteration and has no meaning.
                    map["servers"] = serverGroup.serverIds.joinToString("") { it.toChar().toString() }
                    map["balanceMethodType"] = serverGroup.balanceMethodType.name
                    jedis.hset("nm:servergroups:${serverGroup.groupName}", map)
                }
            }
        }
    }

    /**
     * Null both without a messaging service and when the service is not Redis, so neither cache
     * method ever writes elsewhere.
     */
    private fun redis(): Redis? {
        val messagingServiceManager = plugin.messagingServiceManager
        if (!messagingServiceManager.hasService()) return null
        return messagingServiceManager.service as? Redis
    }

    fun setServerOnlineBase(serverName: String, online: Boolean): Response {
        // Looked up case-insensitively; the stored name of the cached server is used from here on.
        val server = getServer(serverName) ?: return Response(false, "Server $serverName does not exist.")
        if (!plugin.storage.dao.serversDao.setServerOnline(server.serverName, online)) {
            return Response(false, "Could not set the status of server ${server.serverName}.")
        }
        (server as? NMServerBase)?.online = online
        return Response(true, "Server ${server.serverName} is now ${if (online) "online" else "offline"}.")
    }

    fun addServerBase(serverName: String, ip: String, port: Int): Response {
        // Duplicates are checked against the cache only, case-insensitively. This method does not
        // put the server into the cache; it appears there only once a later load reads its row.
        if (getServer(serverName) != null) return Response(false, "Server $serverName already exists.")
        return if (plugin.storage.dao.serversDao.insertServer(serverName, ip, port)) {
            Response(true, "Server $serverName ($ip:$port) has been added.")
        } else {
            Response(false, "Could not add server $serverName. Check console for errors.")
        }
    }

    /**
     * Reads the server again from storage into the cache and (re)registers it with the proxy.
     */
    fun reloadServerBase(serverName: String): Response {
        // Reads from storage, not the cache, so this also works for a server that was inserted but
        // never loaded.
        val document = findServerDocument(serverName) ?: return Response(false, "Server $serverName does not exist in the database.")
        val server = serverFromDBDocument(document)
        registerServer(server.serverName)
        return Response(true, "Server ${server.serverName} has been reloaded.")
    }

    /**
     * Unregisters the server, deletes it from storage and from the cache, and drops it from the
     * groups it belonged to.
     */
    fun removeServerBase(serverName: String): Response {
        val server = getServer(serverName) ?: return Response(false, "Server $serverName does not exist.")
        // Unregistered from the proxy before the storage delete is attempted.
        if (server.registered) unregisterServer(server.serverName)
        if (!plugin.storage.dao.serversDao.removeServer(server.serverName)) {
            return Response(false, "Could not remove server ${server.serverName}. Check console for errors.")
        }
        servers.remove(server.serverName)
        // Groups are matched by id, not by name.
        for (serverGroup in getServerGroups(server.id)) {
            // Each group gets a copy without the id; its cached set changes only after storage
            // accepted that copy, and a failed write leaves that group as it was while the
            // Response still reports success.
            val serverIds = HashSet(serverGroup.serverIds)
            serverIds.remove(server.id)
            if (plugin.storage.dao.serversDao.setServersInGroup(serverGroup.groupName, serverIds)) {
                serverGroup.serverIds.remove(server.id)
            }
        }
        return Response(true, "Server ${server.serverName} has been removed.")
    }

    /**
     * A display name is not part of the address, so the server is never registered again for it.
     */
    fun setServerDisplayNameBase(serverName: String, displayName: String): Response =
        updateServer(serverName, "display name", displayName, false) { plugin.storage.dao.serversDao.setServerDisplayName(it, displayName) }

    /**
     * Ip and port change the address, so a registered server is registered again with the new
     * values.
     */
    fun setServerIpBase(serverName: String, ip: String): Response =
        updateServer(serverName, "ip", ip, true) { plugin.storage.dao.serversDao.setServerIp(it, ip) }

    fun setServerPortBase(serverName: String, port: Int): Response =
        updateServer(serverName, "port", port.toString(), true) { plugin.storage.dao.serversDao.setServerPort(it, port) }

    fun setServerRestrictedBase(serverName: String, restricted: Boolean): Response =
        updateServer(serverName, "restricted", restricted.toString(), false) { plugin.storage.dao.serversDao.setServerRestricted(it, restricted) }

    fun setServerMotdBase(serverName: String, motd: String): Response =
        updateServer(serverName, "motd", motd, false) { plugin.storage.dao.serversDao.setServerMotd(it, motd) }

    /**
     * Writes one server value, then reads the server back into the cache. A changed address is
     * registered again when the server was registered.
     */
    private fun updateServer(serverName: String, what: String, value: String, addressChanged: Boolean, write: (String) -> Boolean): Response {
        val server = getServer(serverName) ?: return Response(false, "Server $serverName does not exist.")
        if (!write(server.serverName)) {
            return Response(false, "Could not set the $what of server ${server.serverName}. Check console for errors.")
        }
        // Taken from the cached object before the row is read back.
        val wasRegistered = server.registered
        // If the row cannot be found again, the cache keeps the old values although storage was
        // written.
        findServerDocument(server.serverName)?.let { serverFromDBDocument(it) }
        if (addressChanged && wasRegistered) registerServer(server.serverName)
        return Response(true, "The $what of server ${server.serverName} has been set to $value.")
    }

    /**
     * Scans every server row and returns the first whose name matches ignoring case, or null.
     */
    private fun findServerDocument(serverName: String): DBDocument? {
        val result = plugin.storage.dao.serversDao.getServers()
        while (result.hasNext()) {
            val document = result.next()
            if (document.getString("servername").equals(serverName, true)) return document
        }
        return null
    }

    fun addServerGroupBase(groupName: String): Response {
        if (getServerGroup(groupName) != null) return Response(false, "Server group $groupName already exists.")
        if (!plugin.storage.dao.serversDao.insertServerGroup(groupName)) {
            return Response(false, "Could not create server group $groupName. Check console for errors.")
        }
        // Reads the inserted row back from storage, so the cached group gets the row's id and
        // stored defaults.
        reloadServerGroup(groupName)
        return Response(true, "Server group $groupName has been created.")
    }

    fun deleteServerGroupBase(groupName: String): Response {
        val serverGroup = getServerGroup(groupName) ?: return Response(false, "Server group $groupName does not exist.")
        if (!plugin.storage.dao.serversDao.removeServerGroup(serverGroup.groupName)) {
            return Response(false, "Could not delete server group ${serverGroup.groupName}. Check console for errors.")
        }
        serverGroups.remove(serverGroup.groupName)
        // Servers that were in the deleted group lose it from their group lists here.
        refreshServerGroupsOfServers()
        return Response(true, "Server group ${serverGroup.groupName} has been deleted.")
    }

    fun addServerToGroupBase(groupName: String, serverId: Int): Response {
        val serverGroup = getServerGroup(groupName) ?: return Response(false, "Server group $groupName does not exist.")
        // The copy lets the cached set change only after storage accepted the new set. Adding an
        // id already present, or one with no server, still writes and reports success.
        val serverIds = HashSet(serverGroup.serverIds)
        serverIds.add(serverId)
        if (!plugin.storage.dao.serversDao.setServersInGroup(serverGroup.groupName, serverIds)) {
            return Response(false, "Could not add server $serverId to ${serverGroup.groupName}. Check console for errors.")
        }
        serverGroup.serverIds.add(serverId)
        refreshServerGroupsOfServers()
        return Response(true, "Server $serverId has been added to ${serverGroup.groupName}.")
    }

    fun removeServerFromGroupBase(groupName: String, serverId: Int): Response {
        val serverGroup = getServerGroup(groupName) ?: return Response(false, "Server group $groupName does not exist.")
        val serverIds = HashSet(serverGroup.serverIds)
        // Removing an id that is not in the group still writes the unchanged set and reports
        // success.
        serverIds.remove(serverId)
        if (!plugin.storage.dao.serversDao.setServersInGroup(serverGroup.groupName, serverIds)) {
            return Response(false, "Could not remove server $serverId from ${serverGroup.groupName}. Check console for errors.")
        }
        serverGroup.serverIds.remove(serverId)
        refreshServerGroupsOfServers()
        return Response(true, "Server $serverId has been removed from ${serverGroup.groupName}.")
    }

    fun setServerGroupBalanceMethodType(groupName: String, balanceMethodType: BalanceMethodType): Response {
        val serverGroup = getServerGroup(groupName) ?: return Response(false, "Server group $groupName does not exist.")
        // Stored as the enum name, which serverGroupFromDBDocument reads back through valueOf.
        if (!plugin.storage.dao.serversDao.setServerGroupBalanceMethod(serverGroup.groupName, balanceMethodType.name)) {
            return Response(false, "Could not set the balance method of ${serverGroup.groupName}. Check console for errors.")
        }
        (serverGroup as? NMServerGroup)?.balanceMethodType = balanceMethodType
        return Response(true, "The balance method of ${serverGroup.groupName} has been set to ${balanceMethodType.name}.")
    }

    /**
     * Every row whose name matches ignoring case is stored under its own stored name.
     */
    private fun reloadServerGroup(groupName: String) {
        val result = plugin.storage.dao.serversDao.getServerGroups()
        while (result.hasNext()) {
            val document = result.next()
            if (document.getString("groupname").equals(groupName, true)) {
                val serverGroup = serverGroupFromDBDocument(document)
                serverGroups[serverGroup.groupName] = serverGroup
            }
        }
    }

    /**
     * Recomputes each server's group list from the current groups; servers that are not
     * NMServerBase are skipped.
     */
    private fun refreshServerGroupsOfServers() {
        for (server in servers.values) {
            (server as? NMServerBase)?.serverGroups = getServerGroups(server.id)
        }
    }
}
