/*
 * Handles the group delete subcommand. After a permission check, it looks up the named group and
 * deletes it only when the trailing argument is "confirm"; otherwise it sends a confirmation
 * prompt.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class GroupDeleteCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {

    init {
        usage += "/nmperms group <group> delete"
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.group.delete")) {
            return CommandResult.NO_PERMISSION
        }

        // Expects args[0] as the group name and args[1] as "delete", and any other shape returns
        // NO_MATCH.
        if (args.size >= 2 && args[1].equals("delete", ignoreCase = true)) {
            val groupName = args[0]
            val group = permissionManager.getGroup(groupName)
            if (group == null) {
                sendSender(sender, "Group $groupName does not exist.")
                return CommandResult.SUCCESS
            }

            val groupId = group.id
            // Deletion needs a third argument "confirm": "staff delete" only prompts, while "staff
            // delete confirm" calls deleteGroupBase and relays its response text.
            if (args.size >= 3 && args[2].equals("confirm", ignoreCase = true)) {
                val response = permissionManager.deleteGroupBase(groupId)
                sendSender(sender, response.response)
            } else {
                sendSender(
                    sender,
                    "You are about to delete a group. Confirm with /nmp group $groupName delete confirm"
                )
            }

        } else return CommandResult.NO_MATCH
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        // Suggests "delete" only for the second argument, and only while what is typed so far is a
        // prefix of "delete".
        return if (args.size == 2 && "delete".startsWith(args[1], ignoreCase = true)) {
            listOf("delete")
        } else emptyList()
    }

}
