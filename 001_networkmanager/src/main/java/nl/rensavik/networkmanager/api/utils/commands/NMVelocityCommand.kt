/*
 * Wraps a Velocity SimpleCommand so that access rules are applied on the plugin's Sender model
 * before subclass logic runs. The command source is mapped to a cached Player or to the console
 * sender, and players not yet loaded in the cache are ignored. execute checks consoleOnly and the
 * permission list for players, and playerOnly for the console, before it calls onExecute. suggest
 * applies only the cache check and then hands off to onTabComplete.
 */
package nl.rensavik.networkmanager.api.utils.commands

import com.velocitypowered.api.command.CommandSource
import com.velocitypowered.api.command.SimpleCommand
import com.velocitypowered.api.proxy.Player as VelocityPlayer
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message

@Suppress("unused")
abstract class NMVelocityCommand(
    open val networkManager: NetworkManagerPlugin,
    override val commandName: String,
    val permissions: List<String>? = null,
    override val commandAliases: List<String> = ArrayList()
) : SimpleCommand, NMCommand {
    /**
     * Both flags are read on each execution; if both are true, no sender can run the command.
     */
    var playerOnly: Boolean = false
    var consoleOnly: Boolean = false

    override fun execute(invocation: SimpleCommand.Invocation) {
        val commandSender = invocation.source()
        val args = invocation.arguments()
        val sender = getSender(commandSender)
        // A player missing from the cache would resolve to the console, so the call is dropped
        // instead.
        if (commandSender is VelocityPlayer && sender !is Player) return
        if (sender is Player) {
            if (consoleOnly) {
                sender.sendRichMessage("<red>This command can only be executed by console!")
                return
            }
            if (permissions == null) {
                onExecute(sender, args)
                return
            }
            // Holding any one listed permission is enough; an empty list denies every player.
            for (permission in permissions) {
                if (sender.hasPermission(permission)) {
                    onExecute(sender, args)
                    return
                }
            }
            // The placeholder carries only the first permission, or an empty value for an empty
            // list.
            Message.NO_PERMISSION.send(sender, mapOf("permission" to if (permissions.isEmpty()) "" else permissions[0]))
        } else {
            if (playerOnly) {
                sender.sendRichMessage("<red>This command can only be executed by a player!")
                return
            }
            onExecute(sender, args)
        }
    }

    override fun suggest(invocation: SimpleCommand.Invocation?): List<String> {
        // With no invocation, the SimpleCommand default is returned unchanged.
        val commandSender = invocation?.source() ?: return super.suggest(invocation)
        val sender = getSender(commandSender)
        if (commandSender is VelocityPlayer && sender !is Player) return emptyList()
        // Neither the permission list nor the two flags are checked here, so every resolved sender
        // reaches onTabComplete.
        return onTabComplete(sender, invocation.arguments())
    }

    abstract override fun onExecute(sender: Sender, args: Array<String>)

    override fun onTabComplete(sender: Sender, args: Array<String>): List<String> {
        return emptyList()
    }

    /**
     * Any source that is not a Velocity player, including the console, maps to the cached console
     * sender.
     */
    private fun getSender(commandSender: CommandSource): Sender {
        val console = networkManager.cacheManager.cachedPlayers.console
        return if (commandSender is VelocityPlayer) {
            networkManager.cacheManager.cachedPlayers.getIfLoaded(commandSender.uniqueId) ?: console
        } else {
            console
        }
    }
}
