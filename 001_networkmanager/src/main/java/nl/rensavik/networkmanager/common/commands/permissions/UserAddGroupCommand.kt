/*
 * Handles the user "addgroup" subcommand. After a permission check it resolves the group and the
 * player's UUID from the arguments, parses the optional server and expiry values, and passes them
 * to the permission manager's addPlayerGroupBase, sending its response text back to the sender.
 * The leading "user" has already been stripped from the arguments, so args[0] is the player,
 * args[1] the keyword and args[2] the group.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import java.util.Date

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.common.commands.CommandResult

class UserAddGroupCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {

    /**
     * Access comes from the general addgroup node or from a per-group node built from args[2] as
     * typed, e.g. "-vip" checks "networkmanager.permissions.user.addgroup.-vip".
     */
    override fun execute(sender: Sender, args: Array<String>): CommandResult = if (hasBasicPerms(sender, "networkmanager.permissions.user.addgroup") || (args.size >= 3 && sender.hasPermission("networkmanager.permissions.user.addgroup.${args[2]}"))) {
        if (args.size >= 2 && args[1].equals("addgroup", true)) {
            if (args.size < 3) {
                sendSender(sender, usage)
            } else {
                val playerName = args[0]
                var groupName = args[2]
                // A leading "-" adds the group as negated
                val negated = groupName.startsWith("-")
                if (negated) groupName = groupName.substring(1)
                val group = permissionManager.getGroup(groupName)
                if (group == null) {
                    sendSender(sender, "Group $groupName does not exist.")
                    // Returning SUCCESS here rather than NO_MATCH tells the dispatcher that the
                    // command was handled, so no other subcommand is tried.
                    return CommandResult.SUCCESS
                }
                val uuid = permissionManager.getConvertUUIDBase(playerName)
                if (uuid == null) {
                    sendSender(sender, "Could not find UUID for player $playerName.")
                } else {
                    // An absent server stays an empty string, and an absent expiry stays null.
                    var server = ""
                    var expires: Date? = null
                    if (args.size >= 4) server = args[3]
                    if (args.size >= 5) {
                        expires = TimeUtils.getDate(args[4], permissionManager.permissionsDateFormat)
                        // A null date means the text did not parse with the configured
                        // permissionsDateFormat.
                        if (expires == null) {
                            sendSender(sender, "Invalid expiration format.")
                            return CommandResult.SUCCESS
                        }
                    }
                    val response = permissionManager.addPlayerGroupBase(uuid, group, server, negated, expires)
                    sendSender(sender, response.response)
                }
            }
            CommandResult.SUCCESS
        } else {
            CommandResult.NO_MATCH
        }
    } else {
        CommandResult.NO_PERMISSION
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> = when {
        args.size == 2 && "addgroup".startsWith(args[1], true) -> listOf("addgroup")
        // Completes the group argument from every known group name, matching the typed prefix
        // case-insensitively.
        args.size == 3 && args[1].equals("addgroup", true) ->  plugin.permissionManager.groups.values.map {
            it.name
        }.filter {
            it.startsWith(args[2], true)
        }
        else -> emptyList()
    }

    init {
        usage.add("/nmperms user <user> addgroup <group> (server) (expires)")
    }
}
