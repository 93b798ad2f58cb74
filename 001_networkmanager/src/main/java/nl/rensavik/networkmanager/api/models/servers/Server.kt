package nl.rensavik.networkmanager.api.models.servers

import java.util.concurrent.CompletableFuture
import net.kyori.adventure.text.Component
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * A backend server managed by the server manager.
 */
interface Server {
    val id: Int
    val serverName: String
    /**
     * The display name as MiniMessage text; it defaults to the server name.
     */
    val displayName: String
    val ip: String
    val port: Int
    val motd: String?
    /**
     * Version names (such as 1.8) players may join with; empty for any version.
     */
    val allowedVersions: List<String>
    /**
     * Restricted servers can only be joined with the server's permission.
     */
    val restricted: Boolean
    val online: Boolean
    /**
     * Whether the proxy currently knows the server.
     */
    val registered: Boolean
    val serverGroups: List<ServerGroup>
    val playerCount: Int
    val playerList: List<String>
    /**
     * Epoch milliseconds of the last successful ping, 0 when never seen.
     */
    var lastSeen: Long

    /**
     * The display name parsed to a component.
     */
    fun displayName(): Component

    fun canAccess(player: Player): Boolean

    /**
     * Whether the player's client version is one of the allowed versions.
     */
    fun checkVersion(player: Player): Boolean

    /**
     * Completes exceptionally when the server does not answer.
     */
    fun ping(): CompletableFuture<NMServerPing>
}
