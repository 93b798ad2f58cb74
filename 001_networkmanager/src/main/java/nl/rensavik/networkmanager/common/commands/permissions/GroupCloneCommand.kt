/*
 * Handles cloning a group. It expects the source group at index 0, the word "clone" at index 1 and
 * the new name at index 2. It looks up the source group and passes it with the new name to
 * cloneGroupBase, then sends back that call's response. A missing new name or an unknown source
 * group each produce a message and return SUCCESS, which ends the dispatch.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class GroupCloneCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms group <group> clone <newname>")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (hasBasicPerms(sender, "networkmanager.permissions.group.clone")) {
            if (args.size >= 2 && args[1].equals("clone", true)) {
                if (args.size < 3) {
                    sendSender(sender, usage)
                    return CommandResult.SUCCESS
                }

                val groupName = args[0]
                val group = permissionManager.getGroup(groupName)
                if (group == null) {
                    sendSender(sender, "Group $groupName does not exist.")
                    return CommandResult.SUCCESS
                }

                // Only the source group is looked up here. The new name goes to cloneGroupBase
                // unchanged, and its outcome reaches the sender only through the response text.
                val cloneGroupName = args[2]
                val response = permissionManager.cloneGroupBase(group, cloneGroupName)
                sendSender(sender, response.response)
                return CommandResult.SUCCESS
            }
            // NO_MATCH lets GroupBaseCommand go on to the remaining sub-commands.
            return CommandResult.NO_MATCH
        }
        return CommandResult.NO_PERMISSION
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        // Suggests "clone" in the second position for any prefix that matches, ignoring case.
        return if (args.size == 2 && "clone".startsWith(args[1], true)) {
            listOf("clone")
        } else emptyList()
    }
}
