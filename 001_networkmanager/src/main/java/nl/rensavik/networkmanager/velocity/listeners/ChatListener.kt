/*
 * Runs proxy chat through the plugin's event bus as an API PlayerChatEvent, then writes any
 * changed message or cancellation back onto the Velocity event. It runs first and ignores chat
 * that is already denied or that comes from players not loaded in the cache.
 */
package nl.rensavik.networkmanager.velocity.listeners

import com.velocitypowered.api.event.PostOrder
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.player.PlayerChatEvent

import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class ChatListener(private val networkManager: NMVelocityPlugin) {
    @Subscribe(order = PostOrder.FIRST)
    fun isMuted(event: PlayerChatEvent) {
        if (event.result == PlayerChatEvent.ChatResult.denied()) return

        val proxiedPlayer = event.player
        val player =
            networkManager.cacheManager.cachedPlayers.getIfLoaded(proxiedPlayer.uniqueId) ?: return
        val playerChatEvent = nl.rensavik.networkmanager.api.event.events.PlayerChatEvent(player, event.message)
        networkManager.eventBus.post(playerChatEvent)
        // The result changes only if a handler changed the text.
        if (event.message != playerChatEvent.message) {
            event.result = PlayerChatEvent.ChatResult.message(playerChatEvent.message)
        }

        // Denial is checked after the rewrite, so it wins.
        if (playerChatEvent.isCancelled) {
            event.result = PlayerChatEvent.ChatResult.denied()
        }
    }
}
