/*
 * Parses a group permission removal from positional arguments and passes the group, permission,
 * world, server and expiry to removeGroupPermissionBase, relaying its response. Server and world
 * default to empty text, and "all" for either is also turned into empty text, so both spellings
 * reach the manager the same way. The expiry stays null unless a sixth argument other than "NONE"
 * is given.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import java.util.Date

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * Expects args without the leading "group": [0] group name, [1] "remove", [2] permission, then
 * optional server, world and expiry by position, as for "add".
 */
class GroupRemovePermissionCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms group <group> remove <permission> (server) (world) (expires)")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.group.remove")) {
            return CommandResult.NO_PERMISSION
        }
        if (args.size < 2 || !args[1].equals("remove", ignoreCase = true)) {
            return CommandResult.NO_MATCH
        }
        // Without a permission name, only the usage is shown.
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

        val permission = args[2]
        var server = ""
        var world = ""
        var expires: Date? = null
        // Positions are fixed: to give a world, the server must be given too, for example as
        // "all".
        if (args.size >= 4) server = args[3]
        if (args.size >= 5) world = args[4]
        // "NONE" leaves expires null, "ANY" matches every expiry, anything else is parsed with the
        // configured date format.
        if (args.size >= 6 && !args[5].equals("NONE", ignoreCase = true)) {
            expires = if (args[5].equals("ANY", ignoreCase = true)) {
                TimeUtils.anyDate
            } else {
                TimeUtils.getDate(args[5], permissionManager.permissionsDateFormat)
            }
            // A null result from getDate ends the command with a message before anything is
            // removed.
            if (expires == null) {
                sendSender(sender, "Invalid expiration format.")
                return CommandResult.SUCCESS
            }
        }
        // Matched case-insensitively, so "ALL" and "all" both become empty text.
        if (server.equals("all", ignoreCase = true)) server = ""
        if (world.equals("all", ignoreCase = true)) world = ""

        // The world is passed before the server, the reverse of their positions in args.
        val response = permissionManager.removeGroupPermissionBase(group, permission, world, server, expires)
        sendSender(sender, response.response)
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        if (args.size == 2 && "remove".startsWith(args[1], ignoreCase = true)) {
            return listOf("remove")
        } else if (args.size == 3 && args[1].equals("remove", ignoreCase = true)) {
            // For the third word, the group's own permission strings matching the prefix are
            // offered; an unknown group gives no suggestions.
            return permissionManager.getGroup(args[0])?.permissions
                ?.map { it.permissionString }
                ?.filter { it.startsWith(args[2], ignoreCase = true) }
                ?: emptyList()
        }
        return emptyList()
    }
}
