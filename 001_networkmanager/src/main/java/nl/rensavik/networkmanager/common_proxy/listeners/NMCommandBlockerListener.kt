/*
 * Cancels player commands that match the cached command-blocker rules while that module is
 * enabled. A match first posts a CommandBlockerEvent that other listeners may cancel; otherwise
 * the player gets the rule's own message or the default one, and a warning is logged.
 */
package nl.rensavik.networkmanager.common_proxy.listeners

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.event.events.CommandBlockerEvent
import nl.rensavik.networkmanager.api.event.events.PlayerCommandExecuteEvent
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common_proxy.managers.AbstractProxyCacheManager

class NMCommandBlockerListener(private val plugin: NetworkManagerPlugin) {

    /**
     * Registering in init means constructing the listener is all the setup it needs.
     */
    init {
        val eventBus = plugin.eventBus
        eventBus.subscribe(PlayerCommandExecuteEvent::class.java, ::onPlayerCommandExecute)
    }

    private fun onPlayerCommandExecute(event: PlayerCommandExecuteEvent) {
        // Commands another listener already cancelled are left alone.
        if (event.isCancelled) return
        val player = event.player

        val cachedValues = plugin.cacheManager.cachedValues
        // The cast requires the cache manager to be an AbstractProxyCacheManager.
        val commandBlocker = (plugin.cacheManager as AbstractProxyCacheManager).cachedCommandBlocker
        if (cachedValues.getBoolean(Module.COMMANDBLOCKER)) {
            val command = event.commandWithSlash
            // Null means no rule matches, so the command runs unchanged.
            val blockedCommand = commandBlocker.containsCommand(player, command) ?: return

            val commandBlockerEvent = CommandBlockerEvent(player, blockedCommand, event.command)
            plugin.eventBus.post(commandBlockerEvent)
            if (commandBlockerEvent.isCancelled) return

            event.isCancelled = true
            val customMessage = blockedCommand.customMessage
            if (customMessage == null) {
                Message.COMMANDBLOCKER_ISBLOCKED.send(player, mapOf("command" to command))
            } else {
                // The %command% placeholder gets the slash form, such as "/spawn", before parsing.
                player.sendMessage(customMessage.replace("%command%", command).parse())
            }
            plugin.logger.warning("${player.name} tried to access the command '${command.trim()}' but it is blocked.")
        }
    }
}
