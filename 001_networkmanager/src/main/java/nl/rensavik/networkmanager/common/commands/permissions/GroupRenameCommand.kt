/*
 * Implements the group "rename" subcommand: after the permission check it claims only arguments
 * whose second entry is "rename" and looks up the named group. It then passes the group's id and
 * the new name to permissionManager.setGroupNameBase and relays the response.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.Response
import nl.rensavik.networkmanager.common.commands.CommandResult

class GroupRenameCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms group <group> rename <name>")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (hasBasicPerms(sender, "networkmanager.permissions.group.rename")) {
            if (args.size >= 2 && args[1].equals("rename", true)) {
                // Only the bare keyword shows usage. With three or more arguments, args[2] is the
                // new name and any further arguments are ignored.
                if (args.size == 2) {
                    sendSender(sender, usage)
                    return CommandResult.SUCCESS
                }
            } else return CommandResult.NO_MATCH

            val groupName = args[0]
            val groupObject = permissionManager.getGroup(groupName)
            if (groupObject == null) {
                sendSender(sender, "Group $groupName does not exist.")
                return CommandResult.SUCCESS
            }
            // The rename call takes the group's id rather than its name or object.
            val group = groupObject.id
            val result: Response = permissionManager.setGroupNameBase(group, args[2])
            sendSender(sender, result.response)
            return CommandResult.SUCCESS
        }
        return CommandResult.NO_PERMISSION
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        return if (args.size == 2 && "rename".startsWith(args[1], true)) {
            listOf("rename")
        } else emptyList()
    }
}
