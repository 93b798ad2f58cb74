package nl.rensavik.networkmanager.velocity.models.permissions

import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.connection.DisconnectEvent
import com.velocitypowered.api.event.permission.PermissionsSetupEvent
import com.velocitypowered.api.event.player.ServerConnectedEvent
import com.velocitypowered.api.proxy.Player

import nl.rensavik.networkmanager.api.event.events.PermissionPlayerLoadedEvent
import nl.rensavik.networkmanager.common.models.permissions.PermissionManagerBase
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.utils.PlayerPermissionProvider

/**
 * The permission system on Velocity. Registered as a Velocity listener by the permission cache,
 * it answers the permission checks of every player that logs in from then on.
 */
class NMPermissionManager(private val networkManager: NMVelocityPlugin) : PermissionManagerBase(networkManager) {

    /**
     * Velocity sets a player's permissions up before the LoginEvent. The player's stored data is
     * read, kept while the player is online, and installed as the player's permission provider.
     */
    @Subscribe
    fun onPermissionsSetup(event: PermissionsSetupEvent) {
        val player = event.subject as? Player ?: return
        val permissionPlayer = NMPermissionPlayer(player, loadPermissionPlayerBase(player.uniqueId), networkManager)
        permissionPlayers[player.uniqueId] = permissionPlayer
        event.provider = PlayerPermissionProvider(networkManager, player, permissionPlayer)
        networkManager.eventBus.post(PermissionPlayerLoadedEvent(permissionPlayer, true))
    }

    /**
     * Groups and permissions can depend on the server, so they are worked out again for the
     * server the player is now on.
     */
    @Subscribe
    fun onServerConnected(event: ServerConnectedEvent) {
        val permissionPlayer = permissionPlayers[event.player.uniqueId] as? NMPermissionPlayer ?: return
        permissionPlayer.updatePermissions(event.server.serverInfo)
    }

    @Subscribe
    fun onDisconnect(event: DisconnectEvent) {
        permissionPlayers.remove(event.player.uniqueId)
    }
}
