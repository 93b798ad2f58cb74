/*
 * Implements the verbose subcommand, which turns permission-check logging on or off for the sender
 * through the plugin's verboseHandler. "on" registers the sender with an optional filter, and any
 * other option unregisters it. tabComplete offers the word "verbose" and then on or off.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.common.commands.CommandResult
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

class VerboseCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        return if (hasBasicPerms(sender, "networkmanager.permissions.verbose")) {
            if (args.isNotEmpty() && args[0].equals("verbose", true)) {
                // Only NetworkManagerPluginBase exposes verboseHandler, so the plugin is cast to
                // it here. The cast throws if the plugin is another implementation.
                val plugin = plugin as NetworkManagerPluginBase
                val option = args.getOrNull(1)
                // Only an exact, case-sensitive "on" enables logging. A missing option, "off" or
                // "ON" all disable it.
                when (option) {
                    "on" -> {
                        // Only the third argument is used as the filter; when absent it is empty.
                        val filter = if (args.size > 2) args[2].trim() else ""
                        plugin.verboseHandler.registerListener(sender, filter)
                        sender.sendMessage(parse("<green>Enabled <gray>verbose logging for permissions matching: <gold>$filter"))
                    }
                    else -> {
                        plugin.verboseHandler.unregisterListener(sender)
                        sender.sendMessage(parse("<red>Disabled <gray>verbose logging."))
                    }
                }
                CommandResult.SUCCESS
            } else {
                CommandResult.NO_MATCH
            }
        } else {
            CommandResult.NO_PERMISSION
        }
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        // Unlike the user subcommands, the keyword here is the first argument, so option
        // suggestions come at two arguments.
        if (args.size == 1 && "verbose".startsWith(args[0], true)) {
            return listOf("verbose")
        } else if (args.size == 2 && "verbose".equals(args[0], true)) {
            return listOf("on", "off")
        }
        return emptyList()
    }

    init {
        usage.add("/nmperms verbose <on/off> [filter]")
    }
}
