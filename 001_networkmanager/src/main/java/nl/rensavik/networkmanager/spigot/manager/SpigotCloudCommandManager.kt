package nl.rensavik.networkmanager.spigot.manager

import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.cloud.networkmanager.CloudNetworkManagerCommand
import nl.rensavik.networkmanager.common.manager.AbstractNMCloudCommandManager
import nl.rensavik.networkmanager.spigot.NetworkManager
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player as BukkitPlayer
import org.bukkit.command.Command as BukkitCommand

/**
 * Binds the Cloud commands to the server: every Cloud root is registered in the server's command
 * map, which hands the typed line back to Cloud to run or complete.
 */
class SpigotCloudCommandManager(private val networkManager: NetworkManager) : AbstractNMCloudCommandManager() {

    override fun initialize() {
        commandManager = CloudManager(networkManager, RegistrationHandler())
    }

    /**
     * On a server only the NetworkManager command itself; the rest of the network's commands
     * are the proxy's.
     */
    override fun loadCommands() {
        CloudNetworkManagerCommand(networkManager).registerCommands(commandManager, "networkmanager", "nm")
    }

    /**
     * Players that are not loaded have no sender; every other source runs as the console.
     */
    private fun getSender(source: CommandSender): Sender? {
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        return if (source is BukkitPlayer) cachedPlayers.getIfLoaded(source.uniqueId) else cachedPlayers.console
    }

    /**
     * Each root goes into the server's command map under the plugin's name as fallback prefix.
     */
    private inner class RegistrationHandler : RootRegistrationHandler() {
        override fun registerRoot(name: String, aliases: List<String>) {
            Bukkit.getServer().commandMap.register(networkManager.getName().lowercase(), CloudCommand(name, aliases))
        }

        override fun unregisterRoot(name: String) {
            Bukkit.getServer().commandMap.knownCommands.values.removeIf { it is CloudCommand && it.name == name }
        }
    }

    /**
     * The server side of one Cloud root: the label typed and the arguments are joined back into
     * the line Cloud parses.
     */
    private inner class CloudCommand(name: String, aliases: List<String>) : BukkitCommand(name, aliases) {
        override fun execute(sender: CommandSender, commandLabel: String, args: Array<String>): Boolean {
            val nmSender = getSender(sender) ?: return true
            commandManager.commandExecutor().executeCommand(nmSender, input(commandLabel, args))
            return true
        }

        override fun tabComplete(sender: CommandSender, alias: String, args: Array<String>): List<String> {
            val nmSender = getSender(sender) ?: return emptyList()
            return commandManager.suggestionFactory().suggestImmediately(nmSender, input(alias, args)).list().map { it.suggestion() }
        }

        private fun input(label: String, args: Array<String>): String = (listOf(label.substringAfter(':')) + args).joinToString(" ")
    }
}
