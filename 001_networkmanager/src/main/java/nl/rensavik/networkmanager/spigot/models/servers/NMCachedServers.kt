package nl.rensavik.networkmanager.spigot.models.servers

import java.util.concurrent.CompletableFuture
import nl.rensavik.networkmanager.api.models.servers.NMServerPing
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.utils.DBDocument
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common.models.servers.NMServerBase
import nl.rensavik.networkmanager.common.modules.NMCachedServersBase
import nl.rensavik.networkmanager.spigot.NetworkManager

/**
 * The server manager's servers and server groups on a game server, read from storage while module
 * SERVERMANAGER is on, so that what is scoped to a server or server group can be told apart here.
 * A game server registers, pings and checks no servers; of the players it knows its own.
 */
class NMCachedServers(private val networkManager: NetworkManager) : NMCachedServersBase(networkManager) {

    override fun reload() {
        reloading = true
        if (networkManager.cacheManager.cachedValues.getBoolean(Module.SERVERMANAGER)) {
            loadFromStorage()
        } else {
            servers.clear()
            serverGroups.clear()
        }
        reloading = false
    }

    override fun serverFromDBDocument(dbDocument: DBDocument): NMServerBase {
        val serverName = dbDocument.getString("servername")
        val server = object : NMServerBase(
            dbDocument.getInt("id"), serverName, dbDocument.getStringNullable("displayname") ?: serverName,
            dbDocument.getString("ip"), dbDocument.getInt("port"), dbDocument.getStringNullable("motd"),
            dbDocument.getStringNullable("allowed_versions"), dbDocument.getBoolean("restricted"),
            dbDocument.getBoolean("online"), getServerGroups(dbDocument.getInt("id")),
        ) {
            override val registered = false
            override val playerList: List<String> get() = networkManager.getPlayersOnServer(serverName).values.toList()
            override val playerCount: Int get() = playerList.size

            // As for a server the proxy has not registered, the ping never completes.
            override fun ping() = CompletableFuture<NMServerPing>()
        }
        servers[serverName] = server
        return server
    }

    // Only the proxy's Redis copy has the map form; a game server reads storage.
    override fun fromMapServer(map: Map<String, String>): Server = throw UnsupportedOperationException()
    override fun fromMapServerGroup(map: Map<String, String>): ServerGroup = throw UnsupportedOperationException()

    override fun registerServers() {}
    override fun registerServer(serverName: String) {}
    override fun unregisterServer(serverName: String) = false
}
