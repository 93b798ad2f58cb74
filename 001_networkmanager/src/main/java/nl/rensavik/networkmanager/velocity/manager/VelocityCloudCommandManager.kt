package nl.rensavik.networkmanager.velocity.manager

import com.velocitypowered.api.command.CommandSource
import com.velocitypowered.api.command.SimpleCommand
import com.velocitypowered.api.proxy.Player as VelocityPlayer
import java.util.logging.Level
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.cloud.captions.NetworkManagerCaptionKeys
import nl.rensavik.networkmanager.common_proxy.managers.AbstractProxyCloudCommandManager
import nl.rensavik.networkmanager.lib.cloud.Command
import nl.rensavik.networkmanager.lib.cloud.CommandManager
import nl.rensavik.networkmanager.lib.cloud.caption.CaptionProvider
import nl.rensavik.networkmanager.lib.cloud.execution.ExecutionCoordinator
import nl.rensavik.networkmanager.lib.cloud.internal.CommandRegistrationHandler
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.commands.NetworkManagerImportCommand

/**
 * Binds the Cloud commands to the proxy: every Cloud root command is registered with Velocity's
 * command manager, and Velocity hands the typed line back to Cloud to run or complete.
 */
class VelocityCloudCommandManager(private val networkManager: NMVelocityPlugin) : AbstractProxyCloudCommandManager(networkManager) {

    override fun initialize() {
        commandManager = VelocityCloudManager(RegistrationHandler())
    }

    /**
     * The Velocity-only "networkmanager import" joins the other networkmanager subcommands.
     */
    override fun loadCommands() {
        super.loadCommands()
        NetworkManagerImportCommand(networkManager).registerCommand(commandManager, "networkmanager", "nm")
    }

    /**
     * Players that are not loaded have no sender; every other source runs as the console.
     */
    private fun getSender(source: CommandSource): Sender? {
        val cachedPlayers = networkManager.cacheManager.cachedPlayers
        return if (source is VelocityPlayer) {
            cachedPlayers.getIfLoaded(source.uniqueId)
        } else {
            cachedPlayers.console
        }
    }

    private inner class VelocityCloudManager(registrationHandler: CommandRegistrationHandler<Sender>) :
        CommandManager<Sender>(ExecutionCoordinator.simpleCoordinator(), registrationHandler) {

        init {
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
                { pair -> networkManager.logger.log(Level.SEVERE, pair.first(), pair.second()) },
            )
        }

        override fun hasPermission(sender: Sender, permission: String): Boolean = sender.hasPermission(permission)
    }

    /**
     * Registers a root once, under its name and aliases, the first time a Cloud command with that
     * root is added. Later commands under the same root only extend Cloud's own tree.
     */
    private inner class RegistrationHandler : CommandRegistrationHandler<Sender> {
        private val registeredRoots = mutableSetOf<String>()

        override fun registerCommand(command: Command<Sender>): Boolean {
            val rootComponent = command.rootComponent()
            if (!registeredRoots.add(rootComponent.name())) return false

            val velocityCommandManager = networkManager.bootstrap.proxy.commandManager
            val commandMeta = velocityCommandManager.metaBuilder(rootComponent.name())
                .aliases(*rootComponent.alternativeAliases().toTypedArray())
                .plugin(networkManager.bootstrap)
                .build()
            velocityCommandManager.register(commandMeta, CloudCommand())
            return true
        }
    }

    /**
     * The Velocity side of one Cloud root: the alias typed and the arguments are joined back into
     * the line Cloud parses.
     */
    private inner class CloudCommand : SimpleCommand {
        override fun execute(invocation: SimpleCommand.Invocation) {
            val sender = getSender(invocation.source()) ?: return
            commandManager.commandExecutor().executeCommand(sender, input(invocation))
        }

        override fun suggest(invocation: SimpleCommand.Invocation): List<String> {
            val sender = getSender(invocation.source()) ?: return emptyList()
            return commandManager.suggestionFactory().suggestImmediately(sender, input(invocation)).list().map { it.suggestion() }
        }

        private fun input(invocation: SimpleCommand.Invocation): String =
            (listOf(invocation.alias()) + invocation.arguments()).joinToString(" ")
    }
}
