/*
 * Resolves the group by name and asks getGroupMembersBase for its members. It then sends one line
 * with the member count and the names joined by ", ".
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * Lists the names of the players that have the group, online or not.
 */
class GroupMembersCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms group <group> members")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.group.members")) {
            return CommandResult.NO_PERMISSION
        }
        // Only the keyword is checked, and anything after "members" is ignored.
        if (args.size < 2 || !args[1].equals("members", ignoreCase = true)) {
            return CommandResult.NO_MATCH
        }

        val groupName = args[0]
        val group = permissionManager.getGroup(groupName)
        // An unknown group still returns SUCCESS, so BaseCommand's dispatch stops here instead of
        // showing the usage or the no-permission message.
        if (group == null) {
            sendSender(sender, "Group $groupName does not exist.")
            return CommandResult.SUCCESS
        }

        val members = permissionManager.getGroupMembersBase(group)
        // With no members, the line shows a count of 0 and nothing after the colon.
        sendSender(sender, "Members of group ${group.name} (${members.size}): &f${members.joinToString(", ")}")
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        return if (args.size == 2 && "members".startsWith(args[1], ignoreCase = true)) {
            listOf("members")
        } else emptyList()
    }
}
