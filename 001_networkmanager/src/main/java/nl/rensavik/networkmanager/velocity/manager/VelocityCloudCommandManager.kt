package nl.rensavik.networkmanager.velocity.manager

import com.velocitypowered.api.command.CommandSource
import com.velocitypowered.api.command.SimpleCommand
import com.velocitypowered.api.proxy.Player as VelocityPlayer
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common_proxy.managers.AbstractProxyCloudCommandManager
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.commands.NetworkManagerImportCommand

/**
 * Binds the Cloud commands to the proxy: every Cloud root command is registered with Velocity's
 * command manager, and Velocity hands the typed line back to Cloud to run or complete.
 */
class VelocityCloudCommandManager(private val networkManager: NMVelocityPlugin) : AbstractProxyCloudCommandManager(networkManager) {

    override fun initialize() {
        commandManager = CloudManager(networkManager, RegistrationHandler())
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

    /**
     * Each root is registered with Velocity's command manager for the plugin.
     */
    private inner class RegistrationHandler : RootRegistrationHandler() {
        override fun registerRoot(name: String, aliases: List<String>) {
            val velocityCommandManager = networkManager.bootstrap.proxy.commandManager
            val commandMeta = velocityCommandManager.metaBuilder(name)
                .aliases(*aliases.toTypedArray())
                .plugin(networkManager.bootstrap)
                .build()
            velocityCommandManager.register(commandMeta, CloudCommand())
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
