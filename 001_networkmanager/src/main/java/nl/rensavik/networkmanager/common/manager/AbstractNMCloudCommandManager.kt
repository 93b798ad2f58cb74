package nl.rensavik.networkmanager.common.manager

import nl.rensavik.networkmanager.api.manager.NMCloudCommandManager
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.lib.cloud.CommandManager

/**
 * Holds the Cloud command manager that every Cloud command of the plugin is registered on. The
 * platform subclass creates it in [initialize], which the plugin calls on enable before any
 * command is built; [loadCommands] then registers the commands.
 */
abstract class AbstractNMCloudCommandManager : NMCloudCommandManager {
    override lateinit var commandManager: CommandManager<Sender>

    /**
     * Creates [commandManager] for the platform.
     */
    abstract fun initialize()

    /**
     * Registers the commands on [commandManager]; runs after [initialize].
     */
    abstract fun loadCommands()
}
