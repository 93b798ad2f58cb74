/*
 * Routes "group ..." permission commands to a fixed list of group sub-commands. The execute method
 * removes the leading "group" token and offers the remaining arguments to each sub-command in the
 * order they were registered. The first one to return SUCCESS ends the search, so that order
 * decides the winner when two sub-commands accept the same input. The tabComplete method follows
 * the same shape: it completes the keyword, then group names, then hands deeper arguments to every
 * sub-command.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import java.util.Locale
import java.util.concurrent.ExecutionException

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class GroupBaseCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    // Combined usage lines of all group sub-commands
    override val usage: MutableList<String>
        get() = subCommands.flatMap { it.usage }.toMutableList()

    init {
        subCommands.add(GroupCommand(plugin))
        subCommands.add(GroupCreateCommand(plugin))
        subCommands.add(GroupDeleteCommand(plugin))
        subCommands.add(GroupClearPermissionsCommand(plugin))
        subCommands.add(GroupAddPermissionCommand(plugin))
        subCommands.add(GroupRemovePermissionCommand(plugin))
        subCommands.add(GroupParentsCommand(plugin))
        subCommands.add(GroupPrefixCommand(plugin))
        subCommands.add(GroupSuffixCommand(plugin))
        subCommands.add(GroupSetLadderCommand(plugin))
        subCommands.add(GroupSetRankCommand(plugin))
        subCommands.add(GroupRenameCommand(plugin))
        subCommands.add(GroupCloneCommand(plugin))
        subCommands.add(GroupHasPermissionCommand(plugin))
        subCommands.add(GroupMembersCommand(plugin))
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        // If the first token is not "group", the result depends only on networkmanager.admin.
        // Senders without it get NO_PERMISSION, and senders with it get NO_MATCH.
        if (args.isEmpty() || !args[0].equals("group", true)) {
            return if (!sender.hasPermission("networkmanager.admin")) {
                CommandResult.NO_PERMISSION
            } else CommandResult.NO_MATCH
        }

        val newArgs = args.copyOfRange(1, args.size)
        // Set when any sub-command answers NO_MATCH rather than NO_PERMISSION. If nothing succeeds
        // but this is set, the sender sees the combined usage instead of a permission error.
        var hasSomePermission = false
        for (subCommand in subCommands) {
            val result = subCommand.execute(sender, newArgs)
            if (result == CommandResult.SUCCESS) {
                return CommandResult.SUCCESS
            } else if (result == CommandResult.NO_MATCH) {
                hasSomePermission = true
            }
        }
        if (hasSomePermission) {
            sendSender(sender, usage)
            return CommandResult.SUCCESS
        }
        return CommandResult.NO_PERMISSION
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        val output: MutableList<String> = ArrayList()

        if (args.isNotEmpty()) {
            // An empty first token matches as a prefix of "group", so "group" is still suggested.
            if (args.size == 1 && "group".startsWith(args[0].lowercase(Locale.getDefault())) ) {
                output.add("group")
                return output
            } else if (args.size == 2 && args[0].equals("group", true)) {
                // The second token completes against every known group name, ignoring case. For
                // example, "ad" matches "Admin".
                val names = permissionManager.groups.values.map { it.name }
                output.addAll(names.filter { it.startsWith(args[1], true) })
                return output
            } else if (args.size > 2 && args[0].equals("group", true)) {
                // Every sub-command gets the arguments without "group", so each one sees the group
                // name at index 0. Their suggestions are joined as returned, so the list can
                // contain duplicates.
                val newArgs = args.copyOfRange(1, args.size)
                for (subCommand in subCommands) {
                    val out = subCommand.tabComplete(sender, newArgs)
                    output.addAll(out)
                }
                return output
            }
        } else {
            // With no arguments at all, the only suggestion is the keyword.
            output.add("group")
        }
        return output
    }
}
