package nl.rensavik.networkmanager.common.manager

import java.util.logging.Level
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.manager.NMCloudCommandManager
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.cloud.captions.NetworkManagerCaptionKeys
import nl.rensavik.networkmanager.lib.cloud.CloudCapability
import nl.rensavik.networkmanager.lib.cloud.Command
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.caption.CaptionProvider
import nl.rensavik.networkmanager.lib.cloud.component.CommandComponent
import nl.rensavik.networkmanager.lib.cloud.execution.ExecutionCoordinator
import nl.rensavik.networkmanager.lib.cloud.internal.CommandRegistrationHandler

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

    /**
     * The Cloud command manager of every platform; the platform's [registrationHandler] binds
     * the roots to the server or proxy.
     */
    protected class CloudManager(private val plugin: NetworkManagerPlugin, registrationHandler: CommandRegistrationHandler<Sender>) :
        CommandManager<Sender>(ExecutionCoordinator.simpleCoordinator(), registrationHandler) {

        init {
            // Extensions take their roots back with deleteRootCommand when they are unloaded.
            registerCapability(CloudCapability.StandardCapabilities.ROOT_COMMAND_DELETION)

            // Parse failures of the plugin's own parsers are reported with these texts; the
            // input placeholder is filled by the caption formatter.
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
                { pair -> plugin.logger.log(Level.SEVERE, pair.first(), pair.second()) },
            )
        }

        override fun hasPermission(sender: Sender, permission: String): Boolean = sender.hasPermission(permission)
    }

    /**
     * Registers a root once, under its name and aliases, the first time a Cloud command with that
     * root is added. Later commands under the same root only extend Cloud's own tree.
     */
    protected abstract class RootRegistrationHandler : CommandRegistrationHandler<Sender> {
        private val registeredRoots = mutableSetOf<String>()

        /**
         * Binds the root [name] and its [aliases] to the platform's command system.
         */
        protected abstract fun registerRoot(name: String, aliases: List<String>)

        override fun registerCommand(command: Command<Sender>): Boolean {
            val rootComponent = command.rootComponent()
            if (!registeredRoots.add(rootComponent.name())) return false
            registerRoot(rootComponent.name(), rootComponent.alternativeAliases().toList())
            return true
        }

        /**
         * Takes the root [name] back from the platform's command system; only the server does.
         */
        protected open fun unregisterRoot(name: String) {}

        /**
         * Called by deleteRootCommand; the root is bound again when a command with it is added anew.
         */
        override fun unregisterRootCommand(rootCommand: CommandComponent<Sender>) {
            if (registeredRoots.remove(rootCommand.name())) unregisterRoot(rootCommand.name())
        }
    }
}
