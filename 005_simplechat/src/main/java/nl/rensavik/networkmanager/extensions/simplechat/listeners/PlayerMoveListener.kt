/*
 * Blocks chat from players who have joined but not yet moved, unless they hold the bypass
 * permission. Join adds the player to a concurrent set and quit or an uncancelled move removes
 * them. The set must be concurrent because chat events arrive on async threads.
 */
package nl.rensavik.networkmanager.extensions.simplechat.listeners

import nl.rensavik.networkmanager.extensions.simplechat.Platform
import nl.rensavik.networkmanager.extensions.simplechat.data.SimpleChatMessage
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import java.util.concurrent.ConcurrentHashMap

class PlayerMoveListener(private val platform: Platform) : Listener {
    /**
     * Holds players who have not moved since they joined.
     */
    private val unconfirmed: MutableSet<Player> = ConcurrentHashMap.newKeySet()

    @EventHandler(priority = EventPriority.MONITOR)
    fun onPlayerJoin(event: PlayerJoinEvent) {
        unconfirmed.add(event.player)
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onPlayerQuit(event: PlayerQuitEvent) {
        unconfirmed.remove(event.player)
    }

    /**
     * With ignoreCancelled, a cancelled move does not take the player out of the set.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onPlayerMove(event: PlayerMoveEvent) {
        unconfirmed.remove(event.player)
    }

    /**
     * LOW priority runs before the HIGHEST chat formatter, which returns early once it sees the
     * event is cancelled.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    fun onAsyncChat(event: AsyncPlayerChatEvent) {
        if (unconfirmed.contains(event.player) && !event.player.hasPermission("simplechat.bypass.move")) {
            event.isCancelled = true

            val cachedPlayers = platform.networkManager.cacheManager.cachedPlayers
            // If the cached player is not loaded, the chat stays cancelled but no notice is sent.
            val player = cachedPlayers.getIfLoaded(event.player.uniqueId) ?: return
            player.sendMessage(SimpleChatMessage.CANNOT_CHAT_UNTIL_MOVED)
        }
    }
}
