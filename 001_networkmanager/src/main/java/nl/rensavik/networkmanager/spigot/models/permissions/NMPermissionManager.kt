package nl.rensavik.networkmanager.spigot.models.permissions

import nl.rensavik.networkmanager.common.models.permissions.PermissionManagerBase
import nl.rensavik.networkmanager.spigot.NetworkManager
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

/**
 * The permission system on a server (module PERMISSIONS_SPIGOT). Registered as a listener by the
 * permission cache, it keeps the stored permission data of the players online here, with the
 * groups in effect on this server.
 */
class NMPermissionManager(private val networkManager: NetworkManager) : PermissionManagerBase(networkManager), Listener {

    @EventHandler(priority = EventPriority.LOWEST)
    fun onJoin(event: PlayerJoinEvent) {
        val permissionPlayer = loadPermissionPlayerBase(event.player.uniqueId)
        permissionPlayer.updateGroups(networkManager.serverName)
        permissionPlayers[event.player.uniqueId] = permissionPlayer
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        permissionPlayers.remove(event.player.uniqueId)
    }
}
