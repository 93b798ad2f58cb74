/*
 * Handles adding a permission to a group. It reads the arguments by position: group name, the word
 * "add", the permission, then an optional server, world and expiry. A missing permission, an
 * unknown group or an unreadable expiry each end the command early with a message. Otherwise the
 * values go to addGroupPermissionBase, and its response text is sent back to the sender.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import java.util.Date

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.common.commands.CommandResult

class GroupAddPermissionCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms group <group> add <permission> (server) (world) (expires)")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (hasBasicPerms(sender, "networkmanager.permissions.group.add")) {
            // args[0] holds the group name, so the keyword is checked at index 1. Any other
            // keyword returns NO_MATCH, which lets the dispatcher try the next sub-command.
            if (args.size >= 2 && args[1].equals("add", true)) {
                // "Admins add" with no permission shows usage and still returns SUCCESS, so no
                // other sub-command runs.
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
                var world = ""
                var server = ""
                var expires: Date? = null

                // The optional arguments are positional. A world can only be given after a server,
                // and an expiry only after both. For example, "Admins add some.perm all hub" sets
                // server to "all", which is cleared below, and world to "hub".
                if (args.size >= 4) {
                    server = args[3]
                }
                if (args.size >= 5) {
                    world = args[4]
                }
                if (args.size >= 6) {
                    expires = TimeUtils.getDate(args[5], permissionManager.permissionsDateFormat)
                    if (expires == null) {
                        sendSender(sender, "Invalid expiration format.")
                        return CommandResult.SUCCESS
                    }
                }
                // "all" in any letter case means no restriction. It is stored as an empty string,
                // the same as an omitted argument.
                if (server.equals("all", true)) {
                    server = ""
                }
                if (world.equals("all", true)) {
                    world = ""
                }

                val response = permissionManager.addGroupPermissionBase(group, permission, world, server, expires)
                sendSender(sender, response.response)
                return CommandResult.SUCCESS
            }
            return CommandResult.NO_MATCH
        }
        return CommandResult.NO_PERMISSION
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        // Suggests "add" only in the second position, matching the typed prefix in any case, such
        // as "a" or "AD".
        return if (args.size == 2 && "add".startsWith(args[1], true)) {
            listOf("add")
        } else emptyList()
    }
}
