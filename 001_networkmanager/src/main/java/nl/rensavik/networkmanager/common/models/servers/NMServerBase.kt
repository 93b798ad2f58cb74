package nl.rensavik.networkmanager.common.models.servers

import net.kyori.adventure.text.Component
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.utils.ProtocolVersion
import nl.rensavik.networkmanager.api.utils.adventure.parse

/**
 * A row of nm_servers. Platforms add what only the proxy knows: whether it is registered, who is
 * on it and how to ping it. allowedVersions is stored as a comma-separated list of version names.
 */
abstract class NMServerBase(
    override val id: Int,
    override val serverName: String,
    override val displayName: String,
    override val ip: String,
    override val port: Int,
    override val motd: String?,
    allowedVersions: String?,
    override val restricted: Boolean,
    override var online: Boolean,
    override var serverGroups: List<ServerGroup>
) : Server {
    override val allowedVersions: List<String> =
        allowedVersions?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    override var lastSeen: Long = 0

    override fun displayName(): Component = displayName.parse()

    /**
     * A restricted server needs networkmanager.server.<servername> (or admin).
     */
    override fun canAccess(player: Player): Boolean {
        if (!restricted) return true
        return player.anyPermission("networkmanager.server.$serverName", "networkmanager.admin")
    }

    /**
     * Any version is fine when none are listed; otherwise the player's protocol must be the one of
     * a listed version.
     */
    override fun checkVersion(player: Player): Boolean {
        if (allowedVersions.isEmpty()) return true
        val protocol = player.protocolVersion.protocol
        return allowedVersions.any { ProtocolVersion.getProtocolVersion(it) == protocol }
    }

    override fun toString(): String =
        "NMServer(id=$id, serverName='$serverName', displayName='$displayName', ip='$ip', port=$port, restricted=$restricted, online=$online)"
}
