/*
 * Parses "create" with an optional ladder and rank given by position, falling back to "default"
 * and 100. It passes them with the name to createGroupBase and sends back that call's response
 * text.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * Creates the group named in args[0]. Ladder and rank are optional; any checks on the name are
 * left to createGroupBase.
 */
class GroupCreateCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms group <group> create (ladder) (rank)")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.group.create")) {
            return CommandResult.NO_PERMISSION
        }
        if (args.size < 2 || !args[1].equals("create", ignoreCase = true)) {
            return CommandResult.NO_MATCH
        }

        val groupName = args[0]
        // With only the name and keyword, the ladder is "default". "/nmperms group vip create
        // staff" gives ladder "staff" and rank 100.
        val ladder = if (args.size >= 3) args[2] else "default"
        var rank = 100
        if (args.size >= 4) {
            // A rank that is not a number, such as "ten", ends the command with a message before
            // createGroupBase is called. Arguments after the fourth are ignored.
            rank = args[3].toIntOrNull() ?: run {
                sendSender(sender, "Rank must be a number.")
                return CommandResult.SUCCESS
            }
        }
        val response = permissionManager.createGroupBase(groupName, ladder, rank)
        sendSender(sender, response.response)
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        return if (args.size == 2 && "create".startsWith(args[1], ignoreCase = true)) {
            listOf("create")
        } else emptyList()
    }
}
