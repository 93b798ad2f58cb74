/*
 * Routes "user" commands. It strips the leading "user" and offers the remaining arguments to each
 * registered subcommand in turn, stopping at the first that reports SUCCESS. The subcommands'
 * results decide whether the sender sees the combined usage text or gets a permission failure. Tab
 * completion and usage are built from the same subcommand list.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import java.util.concurrent.ExecutionException

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class UserBaseCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun execute(sender: Sender, args: Array<String>): CommandResult = if (args.isNotEmpty() && args[0].equals("user", true)) {
        val newArgs = args.copyOfRange(1, args.size)
        // Set when any subcommand returns NO_MATCH. The shown subcommands only return that after
        // their permission check passes, so it means the sender may use at least one of them.
        var hasSomePermission = false
        for (subCommand in subCommands) {
            val result = subCommand.execute(sender, newArgs)
            // Registration order matters, because the first subcommand to succeed ends the loop.
            if (result == CommandResult.SUCCESS) return CommandResult.SUCCESS
            if (result == CommandResult.NO_MATCH) hasSomePermission = true
        }
        if (hasSomePermission) {
            sendSender(sender, usage)
            CommandResult.SUCCESS
        } else {
            CommandResult.NO_PERMISSION
        }
    } else {
        if (!sender.hasPermission("networkmanager.admin")) CommandResult.NO_PERMISSION else CommandResult.NO_MATCH
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        val output = ArrayList<String>()
        when {
            args.isEmpty() || (args.size == 1 && "user".startsWith(args[0], true)) -> output.add("user")
            // For the player argument, suggestions come from the values of plugin.onlinePlayers,
            // filtered by case-insensitive prefix.
            args.size == 2 && args[0].equals("user", true) -> output.addAll(plugin.onlinePlayers.values.filter { it.startsWith(args[1], true) })
            args.size > 2 && args[0].equals("user", true) -> {
                // Past the player name, every subcommand is asked and all their suggestions are
                // merged; each one filters on its own keyword.
                val newArgs = args.copyOfRange(1, args.size)
                for (subCommand in subCommands) {
                    val out = subCommand.tabComplete(sender, newArgs)
                    output.addAll(out)
                }
            }
        }
        return output
    }

    /**
     * The list is rebuilt on each read, so anything added to it does not persist; change a
     * subcommand's usage instead.
     */
    override val usage: MutableList<String> get() {
        val usage = ArrayList<String>()
        for (subCommand in subCommands) {
            usage.addAll(subCommand.usage)
        }
        return usage
    }

    init {
        subCommands.add(UserCommand(plugin))
        subCommands.add(UserPromoteCommand(plugin))
        subCommands.add(UserDemoteCommand(plugin))
        subCommands.add(UserSetRankCommand(plugin))
        subCommands.add(UserAddGroupCommand(plugin))
        subCommands.add(UserRemoveGroupCommand(plugin))
        subCommands.add(UserAddPermissionCommand(plugin))
        subCommands.add(UserRemovePermissionCommand(plugin))
        subCommands.add(UserClearPermissionsCommand(plugin))
        subCommands.add(UserDeleteCommand(plugin))
        subCommands.add(UserCreateCommand(plugin))
        subCommands.add(UserPrefixCommand(plugin))
        subCommands.add(UserSuffixCommand(plugin))
        subCommands.add(UserHasPermissionCommand(plugin))
    }
}
