package nl.rensavik.networkmanager.api.utils.commands

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player as BukkitPlayer

/**
 * Bukkit counterpart of NMBungeeCommand and NMVelocityCommand. The server platform hands the
 * command's invocations to execute and tabComplete, which check the sender type and permissions
 * before handing off to onExecute or onTabComplete.
 */
@Suppress("unused")
abstract class NMBukkitCommand(
    open val networkManager: NetworkManagerPlugin,
    override val commandName: String,
    val permissions: List<String>? = null,
    aliases: List<String> = ArrayList()
) : NMCommand {
    override val commandAliases: List<String> = aliases

    /**
     * If both flags are set, neither players nor console can run the command.
     */
    var playerOnly: Boolean = false
    var consoleOnly: Boolean = false

    /**
     * Always true: the command has handled its input, including refusals.
     */
    fun execute(commandSender: CommandSender, commandLabel: String, args: Array<String>): Boolean {
        val sender = getSender(commandSender)
        // Players who are not loaded yet would otherwise be run as console.
        if (commandSender is BukkitPlayer && sender !is Player) return true
        if (sender is Player) {
            if (consoleOnly) {
                sender.sendRichMessage("<red>This command can only be executed by console!")
                return true
            }
            // A null list opens the command to every player. An empty list lets no player through.
            if (permissions == null) {
                onExecute(sender, args)
                return true
            }
            // Holding any one of the listed permissions is enough.
            for (permission in permissions) {
                if (sender.hasPermission(permission)) {
                    onExecute(sender, args)
                    return true
                }
            }
            Message.NO_PERMISSION.send(sender, mapOf("permission" to if (permissions.isEmpty()) "" else permissions[0]))
        } else {
            if (playerOnly) {
                sender.sendRichMessage("<red>This command can only be executed by a player!")
                return true
            }
            onExecute(sender, args)
        }
        return true
    }

    /**
     * Mirrors execute, but returns no suggestions instead of sending messages.
     */
    fun tabComplete(commandSender: CommandSender, alias: String, args: Array<String>): List<String> {
        val sender = getSender(commandSender)
        if (commandSender is BukkitPlayer && sender !is Player) return emptyList()
        return if (sender is Player) {
            if (consoleOnly) return emptyList()
            if (permissions == null || permissions.any { sender.hasPermission(it) }) onTabComplete(sender, args) else emptyList()
        } else {
            if (playerOnly) emptyList() else onTabComplete(sender, args)
        }
    }

    abstract override fun onExecute(sender: Sender, args: Array<String>)

    override fun onTabComplete(sender: Sender, args: Array<String>): List<String> {
        return emptyList()
    }

    /**
     * Console is returned for every non-player sender and for players not yet loaded.
     */
    private fun getSender(commandSender: CommandSender): Sender {
        val console = networkManager.console
        return if (commandSender is BukkitPlayer) {
            networkManager.cacheManager.cachedPlayers.getIfLoaded(commandSender.uniqueId) ?: console
        } else {
            console
        }
    }
}
