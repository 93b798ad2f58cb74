package nl.rensavik.networkmanager.spigot.listeners

import nl.rensavik.networkmanager.spigot.NetworkManager
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent

/**
 * Loads a joining player from storage before other listeners see the join. Players leaving are
 * unloaded by the players cache's house keeper once no longer used.
 */
class PlayerListener(private val networkManager: NetworkManager) : Listener {

    @EventHandler(priority = EventPriority.LOWEST)
    fun onJoin(event: PlayerJoinEvent) {
        networkManager.cacheManager.cachedPlayers.onLogin(event.player.uniqueId)
    }
}
