/*
 * Sets a group's rank. After the permission and keyword checks, it requires a rank argument,
 * resolves the group by name and parses the rank as an Int. It then hands the group's id and the
 * rank to setGroupRankBase and sends back that call's response text.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class GroupSetRankCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms group <group> setrank <rank>")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.group.setrank")) {
            return CommandResult.NO_PERMISSION
        }
        if (args.size < 2 || !args[1].equals("setrank", ignoreCase = true)) {
            return CommandResult.NO_MATCH
        }
        // Without a rank, only the usage is shown, and the group is not looked up.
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
        // toIntOrNull rejects text and values beyond Int range, such as "abc" or "3000000000",
        // which end the command with a message. Negative numbers such as "-5" pass.
        val rank = args[2].toIntOrNull()
        if (rank == null) {
            sendSender(sender, "Rank must be a number.")
            return CommandResult.SUCCESS
        }
        // Like rename, the change goes through the group's id.
        val response = permissionManager.setGroupRankBase(group.id, rank)
        sendSender(sender, response.response)
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        return if (args.size == 2 && "setrank".startsWith(args[1], ignoreCase = true)) {
            // The rank is a free number, so only the keyword is completed.
            listOf("setrank")
        } else emptyList()
    }
}
