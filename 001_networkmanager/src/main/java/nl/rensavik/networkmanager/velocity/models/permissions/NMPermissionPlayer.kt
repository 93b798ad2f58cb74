/*
 * Binds permission data to a Velocity player and recomputes effective permissions for the server
 * that player is on. The copying constructor, update and setGroups recompute right away; the first
 * constructor does not.
 */
package nl.rensavik.networkmanager.velocity.models.permissions

import com.velocitypowered.api.proxy.Player
import com.velocitypowered.api.proxy.server.ServerInfo

import java.util.UUID

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.permissions.CachedGroup
import nl.rensavik.networkmanager.api.models.permissions.Permission
import nl.rensavik.networkmanager.common.models.permissions.PermissionPlayerBase

import kotlin.jvm.optionals.getOrNull

class NMPermissionPlayer : PermissionPlayerBase {
    val player: Player

    override val uuid: UUID
        get() = player.uniqueId

    constructor(
        player: Player,
        serverGroups: LinkedHashMap<String, List<CachedGroup>>,
        permissions: List<Permission>,
        prefix: String?,
        suffix: String?,
        plugin: NetworkManagerPlugin,
        isDefault: Boolean
    ) : super(serverGroups, permissions, prefix ?: "", suffix ?: "", plugin, isDefault) {
        this.player = player
    }

    constructor(player: Player, base: PermissionPlayerBase, plugin: NetworkManagerPlugin) : super(
        base.cachedGroups,
        base.permissions,
        base.ownPrefix,
        base.ownSuffix,
        plugin,
        base.isDefault
    ) {
        this.player = player
        updatePermissions()
    }

    override fun update(base: PermissionPlayerBase) {
        super.update(base)
        updatePermissions()
    }

    override fun setGroups(groups: LinkedHashMap<String, List<CachedGroup>>) {
        super.setGroups(groups)
        updatePermissions()
    }

    private fun updatePermissions() {
        // While the player has no current server, serverInfo is null and permissions are computed
        // with a null server name.
        val currentServer = player.currentServer.getOrNull()
        updatePermissions(currentServer?.serverInfo)
    }

    fun updatePermissions(serverInfo: ServerInfo?) {
        val serverName = serverInfo?.name

        // Groups are updated for this server first, because getAllPermissions reads groups;
        // realPermissions is computed from the collected permissions before allPermissions is
        // replaced.
        updateGroups(serverName)
        val allPerms = getAllPermissions(groups, this, plugin)
        realPermissions = calculatePermissions(serverName, null, allPerms, plugin)
        allPermissions = allPerms
    }
}
