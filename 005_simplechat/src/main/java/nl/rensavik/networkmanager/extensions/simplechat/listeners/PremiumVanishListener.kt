/*
 * Keeps every online player's "@name" chat completions in step with vanish state, removing a
 * player's entry when they vanish and adding it back when they reappear.
 */
package nl.rensavik.networkmanager.extensions.simplechat.listeners

import de.myzelyam.api.vanish.PlayerVanishStateChangeEvent
import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener

class PremiumVanishListener : Listener {
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPlayerVanishStateChange(event: PlayerVanishStateChangeEvent) {
        if (event.isCancelled) return

        // Players who are not online on this server are ignored.
        val player = Bukkit.getPlayer(event.uuid) ?: return
        Bukkit.getOnlinePlayers().apply {
            if (event.isVanishing) {
                forEach { it.removeCustomChatCompletions(listOf("@${player.name}")) }
            } else {
                forEach { it.addCustomChatCompletions(listOf("@${player.name}")) }
            }
        }
    }
}
