package nl.rensavik.networkmanager.extensions.simplechat.listeners

import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

class ConnectionListener : Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onPlayerJoin(event: PlayerJoinEvent) {
        Bukkit.getOnlinePlayers().toSet().forEach {
            // A vanished joiner gains no completions and gives none to others.
            if (!event.player.isVanished()) {
                it.addCustomChatCompletions(listOf("@${event.player.name}"))
                event.player.addCustomChatCompletions(listOf("@${it.name}"))
            }
        }
    }

    @EventHandler
    fun onPlayerQuit(event: PlayerQuitEvent) {
        val toRemove = listOf("@${event.player.name}")
        val players = Bukkit.getOnlinePlayers().toMutableSet()
        // Adding the quitter means its own completion is removed too, and the set keeps it from
        // being handled twice.
        players.add(event.player)
        players.forEach {
            it.removeCustomChatCompletions(toRemove)
        }
        players.clear()
    }

    /**
     * True only when some "vanished" metadata value is a Boolean true; with no metadata it returns
     * false.
     */
    private fun Player.isVanished(): Boolean = this.getMetadata("vanished").filter { it.value() is Boolean }.any { it.asBoolean() }
}
