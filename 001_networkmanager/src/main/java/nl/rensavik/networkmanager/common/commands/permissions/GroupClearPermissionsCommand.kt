/*
 * Handles "clearperms" for a group. After the permission and keyword checks, it looks the group up
 * by the name in args[0], hands it to removeGroupPermissionsBase and sends that call's response
 * text back to the sender.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class GroupClearPermissionsCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms group <group> clearperms")
    }

    /**
     * Removes every permission of the group, on every server and world.
     */
    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        // The permission check runs before the keyword check, so a sender without this node gets
        // NO_PERMISSION even when args[1] names another sub-command.
        if (!hasBasicPerms(sender, "networkmanager.permissions.group.clearperms")) {
            return CommandResult.NO_PERMISSION
        }
        // Only args[1] is compared, case-insensitively, and any arguments after "clearperms" are
        // ignored.
        if (args.size < 2 || !args[1].equals("clearperms", ignoreCase = true)) {
            return CommandResult.NO_MATCH
        }

        val groupName = args[0]
        val group = permissionManager.getGroup(groupName)
        if (group == null) {
            sendSender(sender, "Group $groupName does not exist.")
            return CommandResult.SUCCESS
        }

        val response = permissionManager.removeGroupPermissionsBase(group)
        sendSender(sender, response.response)
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        // Only the second word is completed, so "cl" suggests "clearperms".
        return if (args.size == 2 && "clearperms".startsWith(args[1], ignoreCase = true)) {
            listOf("clearperms")
        } else emptyList()
    }
}
