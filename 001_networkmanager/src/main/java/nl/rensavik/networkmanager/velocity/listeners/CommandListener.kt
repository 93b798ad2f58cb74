/*
 * Posts a PlayerCommandExecuteEvent on the plugin's event bus for each player command, carrying
 * the cached player and the command text. The possibly changed command or cancellation then sets
 * the Velocity result. Commands from non-player sources, or from players not loaded in the cache,
 * are left as they are.
 */
package nl.rensavik.networkmanager.velocity.listeners

import com.velocitypowered.api.event.PostOrder
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.command.CommandExecuteEvent
import com.velocitypowered.api.proxy.Player

import nl.rensavik.networkmanager.api.event.events.PlayerCommandExecuteEvent
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class CommandListener(private val networkManager: NMVelocityPlugin) {
    @Subscribe(order = PostOrder.FIRST)
    fun onCommand(event: CommandExecuteEvent) {
        val player = event.commandSource
        if (player !is Player) return
        val matchedPlayer =
            networkManager.cacheManager.cachedPlayers.getIfLoaded(player.uniqueId) ?: return

        val playerCommandExecuteEvent = PlayerCommandExecuteEvent(matchedPlayer, event.command)
        networkManager.eventBus.post(playerCommandExecuteEvent)
        // The result is set even when the command did not change.
        event.result = CommandExecuteEvent.CommandResult.command(playerCommandExecuteEvent.command)
        // Cancellation then replaces that result with denied.
        if (playerCommandExecuteEvent.isCancelled) {
            event.result = CommandExecuteEvent.CommandResult.denied()
        }
    }
}
