package nl.rensavik.networkmanager.spigot.models.permissions

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import nl.rensavik.networkmanager.common.models.permissions.PermissionManagerBase
import nl.rensavik.networkmanager.spigot.NetworkManager
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.permissions.PermissionAttachment

/**
 * The permission system on a server (module PERMISSIONS_SPIGOT). Registered as a listener by the
 * permission cache, it keeps the stored permission data of the players online here, with the
 * groups and permissions in effect on this server, and puts those permissions into effect for
 * the server's permission checks through an attachment of the plugin.
 */
class NMPermissionManager(private val networkManager: NetworkManager) : PermissionManagerBase(networkManager), Listener {
    private val attachments: MutableMap<UUID, PermissionAttachment> = ConcurrentHashMap()

    @EventHandler(priority = EventPriority.LOWEST)
    fun onJoin(event: PlayerJoinEvent) {
        val permissionPlayer = loadPermissionPlayerBase(event.player.uniqueId)
        permissionPlayers[event.player.uniqueId] = permissionPlayer
        attach(event.player.uniqueId)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        permissionPlayers.remove(event.player.uniqueId)
        attachments.remove(event.player.uniqueId)
    }

    /**
     * A reload (also on a ReloadPermission* message) takes effect in the server's checks too.
     */
    override fun reloadPlayer(uuid: UUID) {
        super.reloadPlayer(uuid)
        attach(uuid)
    }

    /**
     * Works out the player's groups and permissions for this server and sets them on a fresh
     * attachment in place of the last one; a node with a leading "-" is set to false. Of a node
     * listed twice the first entry (the player's own before his groups') wins, as in the plugin's
     * own checks.
     */
    private fun attach(uuid: UUID) {
        val permissionPlayer = permissionPlayers[uuid] ?: return
        val player = Bukkit.getPlayer(uuid) ?: return
        permissionPlayer.updateGroups(networkManager.serverName)
        val allPermissions = permissionPlayer.getAllPermissions(permissionPlayer.groups, permissionPlayer, networkManager)
        permissionPlayer.realPermissions = permissionPlayer.calculatePermissions(networkManager.serverName, null, allPermissions, networkManager)
        val attachment = player.addAttachment(networkManager)
        permissionPlayer.realPermissions.asReversed().forEach { attachment.setPermission(it.removePrefix("-"), !it.startsWith("-")) }
        attachments.put(uuid, attachment)?.let(player::removeAttachment)
    }
}
