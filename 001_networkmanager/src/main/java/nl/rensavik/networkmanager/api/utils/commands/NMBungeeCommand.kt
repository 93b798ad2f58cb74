/*
 * Wraps a BungeeCord command so that access rules are applied on the plugin's own Sender model
 * before subclass logic runs. Each call first maps the platform sender to a cached Player, or to
 * the console sender for anyone who is not a player. Players are checked against consoleOnly and
 * the permission list, and the console is checked against playerOnly. Only then is onExecute or
 * the Sender-level onTabComplete called. Subclasses implement onExecute and may override
 * onTabComplete and set the two flags.
 */
package nl.rensavik.networkmanager.api.utils.commands

import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.plugin.Command
import net.md_5.bungee.api.plugin.TabExecutor
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.values.Message

@Suppress("unused")
abstract class NMBungeeCommand(
    open val networkManager: NetworkManagerPlugin,
    override val commandName: String?,
    val permissions: List<String>? = null,
    override val commandAliases: List<String> = ArrayList()
) :
    Command(commandName, "", *commandAliases.toTypedArray()), TabExecutor, NMCommand {

    /**
     * Both flags are read on every execution and completion. If both are true, neither players nor
     * the console can use the command.
     */
    var playerOnly: Boolean = false
    var consoleOnly: Boolean = false

    override fun execute(commandSender: CommandSender, args: Array<String>) {
        val sender = getSender(commandSender)
        // getSender falls back to the console for a player who is not in the cache, so this check
        // drops such calls instead of running them with console rights.
        if (commandSender is ProxiedPlayer && sender !is Player) return
        if (sender is Player) {
            if (consoleOnly) {
                sender.sendRichMessage("<red>This command can only be executed by console!")
                return
            }
            // A null list means no permission is needed.
            if (permissions == null) {
                onExecute(sender, args)
                return
            }
            // Any one listed permission is enough; an empty list lets no player through.
            for (permission in permissions) {
                if (sender.hasPermission(permission)) {
                    onExecute(sender, args)
                    return
                }
            }
            // The message names only the first permission, or an empty value when the list is
            // empty.
            Message.NO_PERMISSION.send(sender, mapOf("permission" to if (permissions.isEmpty()) "" else permissions[0]))
            // Example: name "msg" with args ["hi", "there"] gives "msg hi there"; with no args it
            // gives just "msg".
            val cmd = "${this.name}${if (args.isEmpty()) "" else " ${args.joinToString(" ")}"}".trim()
            networkManager.logger.warning("${sender.name} tried to access the command '$cmd' but doesn't have permission to do this.")
        } else {
            if (playerOnly) {
                sender.sendRichMessage("<red>This command can only be executed by a player!")
                return
            }
            onExecute(sender, args)
        }
    }

    /**
     * Repeats execute's checks but returns an empty list instead of sending a message, so denied
     * senders get no suggestions.
     */
    override fun onTabComplete(commandSender: CommandSender, args: Array<String>): List<String> {
        val sender = getSender(commandSender)
        if (commandSender is ProxiedPlayer && sender !is Player) return emptyList()
        return if (sender is Player) {
            if (consoleOnly) return emptyList()
            if (permissions == null) {
                onTabComplete(sender, args)
            } else {
                for (permission in permissions) {
                    if (sender.hasPermission(permission)) {
                        return onTabComplete(sender, args)
                    }
                }
                emptyList()
            }
        } else {
            if (playerOnly) emptyList() else onTabComplete(sender, args)
        }
    }

    abstract override fun onExecute(sender: Sender, args: Array<String>)

    /**
     * Default for commands without suggestions; the platform override above delegates here once
     * its checks pass.
     */
    override fun onTabComplete(sender: Sender, args: Array<String>): List<String> {
        return emptyList()
    }

    /**
     * Non-player sources, such as the proxy console, always map to the cached console sender.
     */
    private fun getSender(commandSender: CommandSender): Sender {
        val console = networkManager.cacheManager.cachedPlayers.console
        return if (commandSender is ProxiedPlayer) {
            networkManager.cacheManager.cachedPlayers.getIfLoaded(commandSender.uniqueId) ?: console
        } else console
    }
}
