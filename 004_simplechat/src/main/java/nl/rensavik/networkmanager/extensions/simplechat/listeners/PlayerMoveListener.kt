/*
 * Blocks chat from players who have joined but not moved yet. Joining adds the player to a
 * concurrent set; quitting or any uncancelled move removes them. onAsyncChat cancels chat for
 * players still in the set unless they hold the bypass permission. The set is concurrent because
 * async chat reads it off the main thread, while join, quit and move events write to it.
 */
package nl.rensavik.networkmanager.extensions.simplechat.listeners

import io.papermc.paper.event.player.AsyncChatEvent

import java.util.concurrent.ConcurrentHashMap

import nl.rensavik.networkmanager.extensions.simplechat.Platform
import nl.rensavik.networkmanager.extensions.simplechat.data.SimpleChatMessage

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent

class PlayerMoveListener(private val platform: Platform) : Listener {
    // Players who joined but have not moved yet; they may not chat until they do
    private val unconfirmed: MutableSet<Player> = ConcurrentHashMap.newKeySet<Player>()

    @EventHandler(priority = EventPriority.MONITOR)
    fun onPlayerJoin(event: PlayerJoinEvent) {
        unconfirmed.add(event.player)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onPlayerQuit(event: PlayerQuitEvent) {
        // Removing on quit stops the set from keeping Player objects after they leave.
        unconfirmed.remove(event.player)
    }

    /**
     * Because of ignoreCancelled, a cancelled move does not confirm the player.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onPlayerMove(event: PlayerMoveEvent) {
        unconfirmed.remove(event.player)
    }

    /**
     * LOW runs before ModernChatListener's HIGHEST handler, which returns on cancelled events. A
     * blocked message is therefore never formatted or forwarded.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    fun onAsyncChat(event: AsyncChatEvent) {
        if (!unconfirmed.contains(event.player) || event.player.hasPermission("simplechat.bypass.move")) return
        event.isCancelled = true
        // The notice is sent only if the player is already cached. Either way, the chat stays
        // cancelled.
        platform.networkManager.cacheManager.cachedPlayers.getIfLoaded(event.player.uniqueId)?.sendMessage(
            SimpleChatMessage.CANNOT_CHAT_UNTIL_MOVED
        )
    }
}
