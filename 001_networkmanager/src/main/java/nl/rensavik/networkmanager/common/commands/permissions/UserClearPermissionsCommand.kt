/*
 * Handles the user "clearperms" subcommand, which removes a player's permission nodes either
 * entirely or limited to a server and world given as optional third and fourth arguments. Unlike
 * the add commands it has no required argument after the keyword, so it never sends a usage
 * message.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class UserClearPermissionsCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {

    override fun execute(sender: Sender, args: Array<String>) = if (hasBasicPerms(sender, "networkmanager.permissions.user.clearperms")) {
        if (args.size >= 2 && args[1].equals("clearperms", true)) {
            val playerName = args[0]
            val uuid = permissionManager.getConvertUUIDBase(playerName)
            if (uuid == null) {
                sendSender(sender, "Could not find UUID of player $playerName.")
            } else {
                var world = ""
                var server = ""
                if (args.size >= 3) server = args[2]
                if (args.size >= 4) world = args[3]
                // With neither server nor world given, the one-argument overload is used.
                // Supplying either one switches to the scoped overload, and the missing one is
                // passed as an empty string.
                val response = if (server.isEmpty() && world.isEmpty()) {
                    permissionManager.removePlayerPermissionsBase(uuid)
                } else {
                    permissionManager.removePlayerPermissionsBase(uuid, server, world)
                }
                sendSender(sender, response.response)
            }
            CommandResult.SUCCESS
        } else {
            CommandResult.NO_MATCH
        }
    } else {
        CommandResult.NO_PERMISSION
    }

    override fun tabComplete(sender: Sender, args: Array<String>) = when {
        args.size == 2 && "clearperms".startsWith(args[1], true) -> listOf("clearperms")
        else -> emptyList()
    }

    init {
        usage.add("/nmperms user <user> clearperms (server) (world)")
    }
}
