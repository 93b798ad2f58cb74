package nl.rensavik.networkmanager.api.cache.modules

import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup

interface CachedServers {
    /**
     * Keyed by server name.
     */
    val servers: Map<String, Server>
    /**
     * Keyed by group name.
     */
    val serverGroups: Map<String, ServerGroup>
    fun reload()
    fun getServer(serverName: String): Server?
    fun getServer(id: Int): Server?
    fun getServerGroup(groupName: String): ServerGroup?
    /**
     * Refreshes the cached player lists and counts of the servers.
     */
    fun updateServerCache()
    /**
     * Removes the server from the proxy.
     */
    fun unregisterServer(serverName: String): Boolean
}
