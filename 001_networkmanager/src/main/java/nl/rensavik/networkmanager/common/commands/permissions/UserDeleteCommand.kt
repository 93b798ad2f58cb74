/*
 * Handles the delete step of the user permissions command. The player name in args[0] is resolved
 * to a UUID, the base entry for that UUID is deleted through permissionManager, and the response
 * text goes back to the sender.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class UserDeleteCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms user <user> delete")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.user.delete")) return CommandResult.NO_PERMISSION
        if (args.size >= 2 && args[1].equals("delete", ignoreCase = true)) {
            val playerName = args[0]
            val uuid = permissionManager.getConvertUUIDBase(playerName)
            // An unknown name only produces a message, and the method still returns SUCCESS
            // because the syntax matched.
            if (uuid == null) {
                sendSender(sender, "Could not find UUID of player $playerName.")
            } else {
                val response = permissionManager.deletePlayerBase(uuid)
                sendSender(sender, response.response)
            }
        } else {
            return CommandResult.NO_MATCH
        }
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        // An empty second token also matches, since every string starts with "", so pressing tab
        // right after the name offers delete.
        return if (args.size == 2 && "delete".startsWith(args[1], ignoreCase = true)) {
            listOf("delete")
        } else {
            emptyList()
        }
    }
}
