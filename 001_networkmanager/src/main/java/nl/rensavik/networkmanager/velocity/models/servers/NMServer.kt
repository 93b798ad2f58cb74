/*
 * Models one backend server on a Velocity proxy and reads its live state from the proxy each time
 * it is accessed. Registration status, connected players and the name list all go through
 * serverInfo, which looks up the registered server by name on every access. The player count
 * prefers the RedisBungee figure when that integration is active. ping turns Velocity's
 * asynchronous server ping into the shared NMServerPing form.
 */
package nl.rensavik.networkmanager.velocity.models.servers

import com.velocitypowered.api.proxy.Player
import com.velocitypowered.api.proxy.server.PingOptions
import com.velocitypowered.api.proxy.server.RegisteredServer
import com.velocitypowered.api.proxy.server.ServerPing
import java.time.Duration
import java.util.Optional
import java.util.concurrent.CompletableFuture
import kotlin.jvm.optionals.getOrNull
import nl.rensavik.networkmanager.api.models.servers.NMServerPing
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.common.models.servers.NMServerBase
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class NMServer(
    id: Int,
    serverName: String,
    displayName: String = serverName,
    ip: String,
    port: Int,
    motd: String?,
    allowedVersions: String?,
    restricted: Boolean,
    online: Boolean = false,
    serverGroups: List<ServerGroup> = mutableListOf(),
) : NMServerBase(id, serverName, displayName, ip, port, motd, allowedVersions, restricted, online, serverGroups) {

    override var playerCount: Int = 0
        get() {
            // With RedisBungee enabled the network-wide count is used, falling back to this
            // proxy's players when it returns null. Each read recomputes the value, so the stored
            // field only keeps the last result.
            field = if (NMVelocityPlugin.INSTANCE.isRedisBungee) NMVelocityPlugin.INSTANCE.redisBungeeAPI.getPlayersOnServer(this.serverName)?.size ?: this.players.size
            else this.players.size
            return field
        }

    /**
     * Shared by every ping of this server, so each ping uses a 250 ms timeout.
     */
    private val pingOptions: PingOptions = PingOptions.builder()
        .timeout(Duration.ofMillis(250L))
        .build()

    override val registered: Boolean
        get() = this.serverInfo.isPresent

    val serverInfo: Optional<RegisteredServer> get() = NMVelocityPlugin.INSTANCE.bootstrap.proxy.getServer(this.serverName)

    val players: Collection<Player>
        get() = this.serverInfo.map { it.playersConnected }.orElse(emptyList())

    override val playerList: List<String>
        get() = this.players.map { it.username }

    override fun ping(): CompletableFuture<NMServerPing> {
        val serverInfo = this.serverInfo
        val pingFuture = CompletableFuture<NMServerPing>()
        if (serverInfo.isEmpty) return pingFuture
        val future: CompletableFuture<ServerPing> = serverInfo.get().ping(this.pingOptions)
        future.handle { serverPing, throwable ->
            if (serverPing != null) {
                val version = serverPing.version.let { NMServerPing.Version(it.protocol, it.name) }
                // A ping reply may have no players section; that case becomes null instead of
                // failing.
                val onlineAndMax: NMServerPing.Players? = serverPing.players.map { NMServerPing.Players(it.online, it.max) }.getOrNull()
                pingFuture.complete(NMServerPing(version, onlineAndMax, serverPing.descriptionComponent))
            }
            // Failures from the Velocity ping are passed on, so callers see the original
            // exception.
            if (throwable != null) pingFuture.completeExceptionally(throwable)
        }
        return pingFuture
    }
}
