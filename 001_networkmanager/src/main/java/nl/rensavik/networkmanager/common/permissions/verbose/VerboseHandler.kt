/*
 * Keeps at most one verbose listener per sender UUID and forwards every PermissionCheckEvent to
 * all of them, dropping a player's listener when that player disconnects.
 */
package nl.rensavik.networkmanager.common.permissions.verbose

import java.util.HashMap
import java.util.UUID

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.PermissionCheckEvent
import nl.rensavik.networkmanager.api.event.events.player.PlayerDisconnectEvent
import nl.rensavik.networkmanager.api.models.sender.Sender

class VerboseHandler(private val plugin: NetworkManagerPlugin) {
    /**
     * Registering again for the same sender replaces its earlier listener and filter.
     */
    private var verboseListeners: MutableMap<UUID, VerboseListener> = HashMap()

    init {
        // Subscribing in init means permission checks are forwarded as soon as the handler is
        // constructed.
        plugin.eventBus.subscribe(PermissionCheckEvent::class.java, ::onPermissionCheck)
        plugin.eventBus.subscribe(PlayerDisconnectEvent::class.java, ::onPlayerDisconnect)
    }

    internal fun onPermissionCheck(event: PermissionCheckEvent) {
        verboseListeners.values.forEach { verboseListener -> verboseListener.sendNotification(event) }
    }

    internal fun onPlayerDisconnect(event: PlayerDisconnectEvent) {
        // After a reconnect the player must register again to see verbose output.
        unregisterListener(event.player)
    }

    fun registerListener(sender: Sender, filter: String) {
        verboseListeners[sender.uuid] = VerboseListener(plugin, sender, filter)
    }

    fun unregisterListener(sender: Sender) {
        verboseListeners.remove(sender.uuid)
    }
}
