/*
 * Removes one group membership from a player. The group is resolved first, with a leading "-"
 * stripped and passed on as the negated flag, then the player's UUID. The optional server defaults
 * to an empty string and the expiry to null, and both go to removePlayerGroupBase, whose response
 * text is sent back. Access is granted by the general node or by a node for the group argument.
 * Tab completion offers the subcommand word and then the names of the player's current groups.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import java.util.Date

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * The counterpart of addgroup: "<user> removegroup <group> (server) (expires)", where a leading
 * "-" names the negated membership.
 */
class UserRemoveGroupCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {

    /**
     * The group node uses args[2] before the dash is stripped. For "-vip" it is
     * networkmanager.permissions.user.removegroup.-vip, not the node ending in .vip.
     */
    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        // As for addgroup, a node naming the group as typed also grants access.
        if (!hasBasicPerms(sender, "networkmanager.permissions.user.removegroup")
            && !(args.size >= 3 && sender.hasPermission("networkmanager.permissions.user.removegroup.${args[2]}"))) {
            return CommandResult.NO_PERMISSION
        }
        if (args.size < 2 || !args[1].equals("removegroup", true)) {
            return CommandResult.NO_MATCH
        }
        // "removegroup" with no group name shows the usage text.
        if (args.size < 3) {
            sendSender(sender, usage)
            return CommandResult.SUCCESS
        }

        val playerName = args[0]
        var groupName = args[2]
        val negated = groupName.startsWith("-")
        // "-vip" becomes group "vip" with negated true. A lone "-" leaves an empty name for
        // getGroup.
        if (negated) groupName = groupName.substring(1)
        // The group is checked before the UUID, so an unknown group is reported even when the
        // player is unknown too.
        val group = permissionManager.getGroup(groupName)
        if (group == null) {
            sendSender(sender, "Group $groupName does not exist.")
            return CommandResult.SUCCESS
        }
        val uuid = permissionManager.getConvertUUIDBase(playerName)
        if (uuid == null) {
            sendSender(sender, "Could not find UUID for player $playerName.")
            return CommandResult.SUCCESS
        }

        // Without a server argument the empty key is used, the same key UserCommand prints as ALL.
        var server = ""
        var expires: Date? = null
        if (args.size >= 4) server = args[3]
        // "NONE" leaves expires null, "ANY" matches every expiry, anything else is parsed with the
        // configured date format.
        if (args.size >= 5 && !args[4].equals("NONE", true)) {
            expires = if (args[4].equals("ANY", true)) {
                TimeUtils.anyDate
            } else {
                TimeUtils.getDate(args[4], permissionManager.permissionsDateFormat)
            }
            // A null expiry at this point stops the command before anything is removed.
            if (expires == null) {
                sendSender(sender, "Invalid expiration format.")
                return CommandResult.SUCCESS
            }
        }
        val response = permissionManager.removePlayerGroupBase(uuid, group, server, negated, expires)
        sendSender(sender, response.response)
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> = when {
        args.size == 2 && "removegroup".startsWith(args[1], true) -> listOf("removegroup")
        // Only the groups the player has are offered.
        args.size == 3 && args[1].equals("removegroup", true) -> permissionManager.getPermissionPlayer(args[0])?.groups
            ?.map { it.name }
            ?.filter { it.startsWith(args[2], true) }
            ?: emptyList()
        else -> emptyList()
    }

    init {
        usage.add("/nmperms user <user> removegroup <group> (server) (expires)")
    }
}
