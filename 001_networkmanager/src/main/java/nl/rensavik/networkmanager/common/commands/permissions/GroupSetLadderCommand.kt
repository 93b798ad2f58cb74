/*
 * Moves a group to another ladder. After the permission and keyword checks, a missing ladder name
 * reprints the usage. Otherwise the group is resolved by name, and its id and the new ladder go to
 * setGroupLadderBase, whose response text is sent back.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class GroupSetLadderCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms group <group> setladder <ladder>")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.group.setladder")) {
            return CommandResult.NO_PERMISSION
        }
        if (args.size < 2 || !args[1].equals("setladder", ignoreCase = true)) {
            return CommandResult.NO_MATCH
        }
        // Three arguments are needed: the group name, the keyword and the ladder.
        if (args.size < 3) {
            sendSender(sender, usage)
            return CommandResult.SUCCESS
        }

        // Arguments after the ladder name are ignored, and the ladder text is passed on without
        // any check here.
        val groupName = args[0]
        val group = permissionManager.getGroup(groupName)
        if (group == null) {
            sendSender(sender, "Group $groupName does not exist.")
            return CommandResult.SUCCESS
        }
        // Like rename, the change goes through the group's id.
        val response = permissionManager.setGroupLadderBase(group.id, args[2])
        sendSender(sender, response.response)
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        return if (args.size == 2 && "setladder".startsWith(args[1], ignoreCase = true)) {
            listOf("setladder")
        } else if (args.size == 3 && args[1].equals("setladder", ignoreCase = true)) {
            // Suggests ladders that some group already uses, each shown once through distinct(). A
            // new ladder name can still be typed, since execute does not limit args[2] to these.
            permissionManager.groups.values.map { it.ladder }.distinct().filter { it.startsWith(args[2], ignoreCase = true) }
        } else emptyList()
    }
}
