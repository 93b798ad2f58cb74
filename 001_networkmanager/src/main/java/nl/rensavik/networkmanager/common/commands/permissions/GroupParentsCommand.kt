/*
 * Handles the "parents" keyword in three forms, chosen by argument count. Two arguments list the
 * group's parents, three only reprint the usage, and four add or remove the named parent through
 * addGroupParentBase or removeGroupParentBase. Both groups are looked up by name before any
 * change, and every path past the keyword check returns SUCCESS.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * "parents" alone lists the group's parents; "parents add|remove <parent>" changes them.
 */
class GroupParentsCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms group <group> parents add/remove <parent>")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.group.parents")) {
            return CommandResult.NO_PERMISSION
        }
        // As in the other group sub-commands, args[0] is the group name and args[1] the keyword.
        if (args.size < 2 || !args[1].equals("parents", ignoreCase = true)) {
            return CommandResult.NO_MATCH
        }
        // "add" or "remove" without a parent name only shows the usage.
        if (args.size == 3) {
            sendSender(sender, usage)
            return CommandResult.SUCCESS
        }

        val groupName = args[0]
        val group = permissionManager.getGroup(groupName)
        if (group == null) {
            sendSender(sender, "Group $groupName does not exist.")
            return CommandResult.SUCCESS
        }

        // At this point args.size is 2 or at least 4, because 3 has already returned above.
        if (args.size == 2) {
            // Parents reached through other parents are listed too.
            val parents = group.getAllParents().joinToString(", ") { it.name }
            sendSender(sender, "Parents of group ${group.name}: &f$parents")
            return CommandResult.SUCCESS
        }

        // Arguments after the parent name are ignored.
        val parentName = args[3]
        val parent = permissionManager.getGroup(parentName)
        if (parent == null) {
            sendSender(sender, "Group $parentName does not exist.")
            return CommandResult.SUCCESS
        }
        // An unknown action such as "move" is only caught after both group lookups, so a missing
        // parent group is reported before a wrong action.
        val response = when {
            args[2].equals("add", ignoreCase = true) -> permissionManager.addGroupParentBase(group, parent)
            args[2].equals("remove", ignoreCase = true) -> permissionManager.removeGroupParentBase(group, parent)
            else -> {
                sendSender(sender, usage)
                return CommandResult.SUCCESS
            }
        }
        sendSender(sender, response.response)
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        return if (args.size == 2 && "parents".startsWith(args[1], ignoreCase = true)) {
            listOf("parents")
        } else if (args.size == 3 && args[1].equals("parents", ignoreCase = true)) {
            // For the third word, the two actions are filtered by what has been typed, so "r"
            // completes to "remove".
            listOf("add", "remove").filter { it.startsWith(args[2], ignoreCase = true) }
        } else if (args.size == 4 && args[1].equals("parents", ignoreCase = true)) {
            // For the fourth word, every group name in permissionManager.groups that matches the
            // prefix is offered, including the group being edited.
            permissionManager.groups.values.map { it.name }.filter { it.startsWith(args[3], ignoreCase = true) }
        } else emptyList()
    }
}
