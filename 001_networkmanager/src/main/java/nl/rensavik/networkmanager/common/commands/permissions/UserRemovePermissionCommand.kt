/*
 * Handles the user subcommand that removes a permission from a player, in the form "<user> remove
 * <permission> (server) (world) (expires)". execute checks the permission node, resolves the
 * player name to a UUID, normalizes the optional server, world and expiry arguments, and passes
 * them to permissionManager.removePlayerPermissionBase. The manager's Response text is sent back
 * to the sender. tabComplete suggests each argument in turn from the permissions the named player
 * already holds.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import java.util.Date
import java.util.UUID

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.Response
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.common.commands.CommandResult

class UserRemovePermissionCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        return if (hasBasicPerms(sender, "networkmanager.permissions.user.remove")) {
            // Any sender without the node gets NO_PERMISSION before this check, even for input
            // meant for another subcommand; otherwise anything whose second argument is not
            // "remove" returns NO_MATCH.
            if (args.size < 2 || !args[1].equals("remove", ignoreCase = true)) {
                return CommandResult.NO_MATCH
            }
            // Matched but no permission given, so show usage and report SUCCESS rather than
            // NO_MATCH.
            if (args.size < 3) {
                sendSender(sender, usage)
                return CommandResult.SUCCESS
            }
            val playerName = args[0]
            val permission = args[2]
            val uuid: UUID? = permissionManager.getConvertUUIDBase(playerName)
            if (uuid == null) {
                sendSender(sender, "Could not find UUID of player $playerName.")
                return CommandResult.SUCCESS
            }
            // Omitted server and world stay empty, which is the same value an explicit "all" is
            // mapped to below.
            var server = ""
            var world = ""
            var expires: Date? = null
            if (args.size >= 4) {
                server = args[3]
            }
            if (args.size >= 5) {
                world = args[4]
            }
            if (args.size >= 6) {
                // NONE leaves expires null and ANY selects TimeUtils.anyDate; anything else is
                // parsed with the manager's date format, and a failed parse aborts the command.
                if (!args[5].equals("NONE", ignoreCase = true)) {
                    expires = if (args[5].equals("ANY", ignoreCase = true)) {
                        TimeUtils.anyDate
                    } else {
                        TimeUtils.getDate(args[5], permissionManager.permissionsDateFormat)
                    }
                    if (expires == null) {
                        sendSender(sender, "Invalid expiration format.")
                        return CommandResult.SUCCESS
                    }
                }
            }
            // Example: "Steve remove foo.bar all lobby NONE" removes foo.bar with server "", world
            // "lobby" and a null expiry.
            if (server.equals("all", ignoreCase = true)) {
                server = ""
            }
            if (world.equals("all", ignoreCase = true)) {
                world = ""
            }
            val response: Response = permissionManager.removePlayerPermissionBase(
                uuid,
                permission,
                world,
                server,
                expires
            )
            sendSender(sender, response.response)

            CommandResult.SUCCESS
        } else {
            CommandResult.NO_PERMISSION
        }
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        // Suggestions follow the argument being typed: the word "remove", then the player's
        // permission strings, then the servers and worlds of matching entries.
        if (args.size == 2 && "remove".startsWith(args[1], ignoreCase = true)) {
            return listOf("remove")
        } else if (args.size == 3 && "remove".equals(args[1], ignoreCase = true)) {
            return permissionManager.getPermissionPlayer(args[0])?.permissions
                ?.map { it.permissionString }
                ?.filter { it.startsWith(args[2], ignoreCase = true) }
                ?: emptyList()
        } else if (args.size == 4 && "remove".equals(args[1], ignoreCase = true)) {
            // Servers come from the entries whose permission equals the third argument. They are
            // not filtered by the partial text typed.
            return permissionManager.getPermissionPlayer(args[0])?.permissions
                ?.filter { it.permissionString.equals(args[2], ignoreCase = true) }
                ?.map {
                    it.server
                }
                ?: emptyList()
        } else if (args.size == 5 && "remove".equals(args[1], ignoreCase = true)) {
            // Worlds are narrowed by both the permission and the chosen server,
            // case-insensitively.
            return permissionManager.getPermissionPlayer(args[0])?.permissions
                ?.filter { it.permissionString.equals(args[2], ignoreCase = true) }
                ?.filter { it.server.equals(args[3], ignoreCase = true) }
                ?.map {
                    it.world
                }
                ?: emptyList()
        }
        return emptyList()
    }

    init {
        usage.add("/nmperms user <user> remove <permission> (server) (world) (expires)")
    }
}
