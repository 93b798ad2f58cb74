package nl.rensavik.networkmanager.spigot.manager

import java.util.logging.Level
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.cloud.captions.NetworkManagerCaptionKeys
import nl.rensavik.networkmanager.common.commands.cloud.networkmanager.CloudNetworkManagerCommand
import nl.rensavik.networkmanager.common.manager.AbstractNMCloudCommandManager
import nl.rensavik.networkmanager.lib.cloud.Command
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.caption.CaptionProvider
import nl.rensavik.networkmanager.lib.cloud.execution.ExecutionCoordinator
import nl.rensavik.networkmanager.lib.cloud.internal.CommandRegistrationHandler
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
        commandManager = SpigotCloudManager(RegistrationHandler())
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

    private inner class SpigotCloudManager(registrationHandler: CommandRegistrationHandler<Sender>) :
        CommandManager<Sender>(ExecutionCoordinator.simpleCoordinator(), registrationHandler) {

        init {
            for (caption in NetworkManagerCaptionKeys.getBungeeCaptionKeys()) {
                val text = when (caption) {
                    NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_PLAYER -> "No player found for input '<input>'"
                    NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_SERVER -> "No server found for input '<input>'"
                    NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_SERVER_GROUP -> "No server group found for input '<input>'"
                    NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_LANGUAGE -> "No language found for input '<input>'"
                    NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_PREPUNISHMENT -> "No punishment found for input '<input>'"
                    NetworkManagerCaptionKeys.ARGUMENT_PARSE_FAILURE_EXTENSION -> "No extension found for input '<input>'"
                    else -> continue
                }
                captionRegistry().registerProvider(CaptionProvider.constantProvider(caption, text))
            }

            // Syntax, permission, sender and parse errors go back to the sender in red; errors
            // thrown by a command handler are logged.
            registerDefaultExceptionHandlers(
                { triplet ->
                    val context = triplet.first()
                    context.sender().sendMessage(Component.text(context.formatCaption(triplet.second(), triplet.third()), NamedTextColor.RED))
                },
                { pair -> networkManager.logger.log(Level.SEVERE, pair.first(), pair.second()) },
            )
        }

        override fun hasPermission(sender: Sender, permission: String): Boolean = sender.hasPermission(permission)
    }

    /**
     * Registers a root once, under its name and aliases, the first time a Cloud command with that
     * root is added.
     */
    private inner class RegistrationHandler : CommandRegistrationHandler<Sender> {
        private val registeredRoots = mutableSetOf<String>()

        override fun registerCommand(command: Command<Sender>): Boolean {
            val rootComponent = command.rootComponent()
            if (!registeredRoots.add(rootComponent.name())) return false
            Bukkit.getServer().commandMap.register(networkManager.getName().lowercase(),
                CloudCommand(rootComponent.name(), rootComponent.alternativeAliases().toList()))
            return true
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

        private fun input(label: String, args: Array<String>): String = (listOf(label) + args).joinToString(" ")
    }
}
