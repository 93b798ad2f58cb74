package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * "/nmperms group <group>" with nothing after the name shows the group: id, ladder, rank and its
 * own permissions.
 */
class GroupCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms group <group>")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.group.info")) {
            return CommandResult.NO_PERMISSION
        }
        // Only the bare group name matches; any keyword after it belongs to another sub-command.
        if (args.size != 1) {
            return CommandResult.NO_MATCH
        }

        val groupName = args[0]
        val group = permissionManager.getGroup(groupName)
        if (group == null) {
            sendSender(sender, "Group $groupName does not exist.")
            return CommandResult.SUCCESS
        }

        val dateFormat = permissionManager.permissionsDateFormat
        val lines = ArrayList<String>()
        lines.add("Group &f${group.name}&7 (id ${group.id}), ladder &f${group.ladder}&7, rank &f${group.rank}")
        lines.add("Permissions (${group.permissions.size}):")
        for (permission in group.permissions) {
            val expires = permission.expirationDate
            lines.add("&f- ${permission.permissionString}" + if (expires != null) " &7(expires ${dateFormat.format(expires)})" else "")
        }
        sendSender(sender, lines)
        return CommandResult.SUCCESS
    }
}
