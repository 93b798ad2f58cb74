/*
 * Keeps the Velocity proxy's server registry in step with the server records cached by the base
 * class. On reload it loads records from storage, registers them with the proxy once, starts the
 * server task, writes servers and groups to Redis and posts a reload event. If the server manager
 * module is off, it clears the cache and stops the task instead. It also rebuilds NMServer and
 * NMServerGroup objects from database documents and Redis string maps, and each proxy register or
 * unregister is paired with a posted event.
 */
package nl.rensavik.networkmanager.velocity.models.servers

import com.velocitypowered.api.proxy.server.ServerInfo
import java.net.InetSocketAddress
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.event.events.CacheModuleReloadedEvent
import nl.rensavik.networkmanager.api.event.events.servermanager.ServerRegisterEvent
import nl.rensavik.networkmanager.api.event.events.servermanager.ServerUnregisterEvent
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.utils.DBDocument
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.models.servers.NMServerGroup
import nl.rensavik.networkmanager.common.modules.NMCachedServersBase
import nl.rensavik.networkmanager.common_proxy.tasks.ServerTask
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class NMCachedServers(private val networkManager: NMVelocityPlugin) : NMCachedServersBase(networkManager) {
    /**
     * Created once per instance, so every reload starts or stops this same task.
     */
    private val serverTask = ServerTask(plugin)

    override fun reload() {
        reloading = true
        if (networkManager.cacheManager.cachedValues.getBoolean(Module.SERVERMANAGER)) {
            loadFromStorage()

            // Bulk registration happens only on the first reload that finds servers, and later
            // reloads here only refresh the caches.
            if (servers.isNotEmpty() && !isStarted) {
                registerServers()
                isStarted = true
            }

            if (networkManager.platformType.isProxy) serverTask.start()
            // Redis is written after loadFromStorage, so it holds the records just read.
            super.cacheServersToRedis()
            super.cacheServerGroupsToRedis()
            networkManager.eventBus.post(CacheModuleReloadedEvent(this, ModuleName.SERVERS))
        } else {
            // isStarted is not reset on this path.
            servers.clear()
            serverGroups.clear()
            serverTask.stop()
        }
        reloading = false
    }

    override fun registerServers() {
        // Every server the proxy knows is removed first, including ones not in the cache, so the
        // proxy ends up holding only cached servers. No unregister events are posted for these
        // removals.
        networkManager.bootstrap.proxy.allServers.forEach {
            networkManager.bootstrap.proxy.unregisterServer(it.serverInfo)
        }
        servers.values.forEach {
            val serverInfo = ServerInfo(it.serverName, InetSocketAddress(it.ip, it.port))
            networkManager.bootstrap.proxy.registerServer(serverInfo)
            networkManager.eventBus.post(ServerRegisterEvent(it))
            networkManager.debug("&c|  &7Added server &c${it.serverName}")
        }
    }

    override fun registerServer(serverName: String) {
        unregisterServer(serverName)
        val server = servers[serverName]
        if (server != null) {
            if (server.registered) return
            val serverInfo = ServerInfo(server.serverName, InetSocketAddress(server.ip, server.port))
            networkManager.bootstrap.proxy.registerServer(serverInfo)
            networkManager.eventBus.post(ServerRegisterEvent(server))
            networkManager.debug { "<red>|  <gray>Added server <red>${server.serverName}" }
        }
    }

    /**
     * Looks the server up on the proxy by name. Returns false and posts nothing when the proxy has
     * no such server.
     */
    override fun unregisterServer(serverName: String): Boolean {
        val optional = networkManager.bootstrap.proxy.getServer(serverName)
        if (optional.isPresent) {
            networkManager.bootstrap.proxy.unregisterServer(optional.get().serverInfo)
            networkManager.eventBus.post(ServerUnregisterEvent(getServer(serverName)!!))
            return true
        }
        return false
    }

    override fun serverFromDBDocument(dbDocument: DBDocument): NMServer {
        val serverName = dbDocument.getString("servername")
        // A server not yet in the cache is read as offline whatever the stored flag says. Only a
        // server that is already cached keeps its stored online value.
        val online = if (servers.containsKey(serverName)) dbDocument.getBoolean("online") else false

        val server = NMServer(
            id = dbDocument.getInt("id"),
            serverName = serverName,
            displayName = dbDocument.getStringNullable("displayname") ?: serverName,
            ip = dbDocument.getString("ip"),
            port = dbDocument.getInt("port"),
            motd = dbDocument.getStringNullable("motd"),
            allowedVersions = dbDocument.getStringNullable("allowed_versions"),
            restricted = dbDocument.getBoolean("restricted"),
            online = online,
        )

        // Groups are looked up by the numeric id from the document, not by name.
        server.serverGroups = getServerGroups(dbDocument.getInt("id"))

        // Converting also stores the result, replacing any cached server of the same name.
        servers[serverName] = server

        return server
    }

    override fun fromMapServerGroup(map: Map<String, String>): ServerGroup {
        val serverIds = map["servers"]?.map { it.code }?.toHashSet()!!
        val id = Integer.parseInt(map["id"]!!)
        return NMServerGroup(id, map["groupName"]!!, serverIds)
    }

    override fun fromMapServer(map: Map<String, String>): Server {
        // The stored value is a list joined with comma and space. Entries for which getServerGroup
        // finds nothing are dropped: "lobby, x" with only lobby known yields one group.
        val serverGroups = map["serverGroups"]?.split(", ")!!.mapNotNull { getServerGroup(it) }
        val id = map["id"]!!.toInt()
        val serverName = map["serverName"]!!
        val displayName = map["displayName"]!!
        val ip = map["ip"]!!
        val port = map["port"]!!.toInt()
        val motd = map["motd"]
        val restricted = map["restricted"]!!.toBoolean()
        // Every key except motd is required: a missing one throws NullPointerException, and a
        // non-numeric id or port throws NumberFormatException.
        val online = map["online"]!!.toBoolean()

        // allowedVersions is not read from the map and is always set to an empty string here.
        return NMServer(
            id = id,
            serverName = serverName,
            displayName = displayName,
            ip = ip,
            port = port,
            motd = motd,
            allowedVersions = "",
            restricted = restricted,
            online = online,
            serverGroups = serverGroups
        )
    }
}
