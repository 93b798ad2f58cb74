/*
 * Keeps one slash command per backend server in step with the plugin's internal event bus: on
 * construction it subscribes to server register and unregister events, and each handler acts only
 * while the SLASHSERVER module flag is on. The server name serves as the command alias, and a
 * registration check guards both paths, so an alias is never registered twice and only existing
 * commands are unregistered.
 */
package nl.rensavik.networkmanager.velocity.listeners

import nl.rensavik.networkmanager.api.event.events.servermanager.ServerRegisterEvent
import nl.rensavik.networkmanager.api.event.events.servermanager.ServerUnregisterEvent
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.commands.SlashServerCommand

class ServerManagerListener(private val plugin: NMVelocityPlugin) {
    init {
        // Subscribe to ServerRegisterEvent
        plugin.eventBus.subscribe(ServerRegisterEvent::class.java, this::onServerRegister)

        // Subscribe to ServerUnregisterEvent
        plugin.eventBus.subscribe(ServerUnregisterEvent::class.java, this::onServerUnregister)
    }

    fun onServerRegister(event: ServerRegisterEvent) {
        if (plugin.cacheManager.cachedValues.getBoolean(Module.SLASHSERVER)) {
            val cmdAlias = event.server.serverName
            if (plugin.isCommandRegistered(cmdAlias)) return
            plugin.commandManager.registerCommand(SlashServerCommand(plugin, cmdAlias))
        }
    }

    fun onServerUnregister(event: ServerUnregisterEvent) {
        // If the module flag is off when a server unregisters, a command added earlier while the
        // flag was on stays registered.
        if (plugin.cacheManager.cachedValues.getBoolean(Module.SLASHSERVER)) {
            val cmdAlias = event.server.serverName
            if (plugin.isCommandRegistered(cmdAlias)) {
                plugin.unregisterCommand(cmdAlias)
            }
        }
    }
}
