/*
 * Builds a read-only report of one player's permission data and sends it to the sender. The name
 * is resolved to a UUID and then to the cached permission player, and the report lines are
 * appended in a fixed order: header, primary group, memberships by server, own prefix and suffix,
 * then permissions. A failed lookup is reported to the sender but still returns SUCCESS, not
 * NO_MATCH.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * "/nmperms user <user>" with nothing after the name shows the player's groups per server, own
 * prefix and suffix, and own permissions.
 */
class UserCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms user <user>")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        // The permission check comes first, so a sender without the node gets NO_PERMISSION
        // whatever arguments follow.
        if (!hasBasicPerms(sender, "networkmanager.permissions.user.info")) return CommandResult.NO_PERMISSION
        // Only the bare player name matches; any action word belongs to another subcommand.
        if (args.size != 1) return CommandResult.NO_MATCH

        val playerName = args[0]
        val uuid = permissionManager.getConvertUUIDBase(playerName)
        if (uuid == null) {
            sendSender(sender, "Could not find UUID of player $playerName.")
            return CommandResult.SUCCESS
        }
        val permissionPlayer = permissionManager.getPermissionPlayer(uuid)
        if (permissionPlayer == null) {
            sendSender(sender, "Could not load permission data of player $playerName.")
            return CommandResult.SUCCESS
        }

        val dateFormat = permissionManager.permissionsDateFormat
        val lines = ArrayList<String>()
        lines.add("Player &f$playerName&7 ($uuid)")
        // A player without a primary group shows "none".
        lines.add("Primary group: &f${permissionPlayer.primaryGroup?.name ?: "none"}")
        lines.add("Groups:")
        // Memberships are kept per server; an empty server key means every server.
        for ((server, cachedGroups) in permissionPlayer.cachedGroups) {
            for (cachedGroup in cachedGroups) {
                // A group id that is not in the manager's group map is shown as "#" plus the id,
                // for example "#7", so a stale membership does not stop the report.
                val groupName = permissionManager.groups[cachedGroup.groupId]?.name ?: "#${cachedGroup.groupId}"
                val expires = cachedGroup.expirationDate
                // An empty server key prints as a red ALL, and the expiry text is added only when
                // the membership has an expiration date.
                lines.add("&f- $groupName &7on &f${server.ifEmpty { "&cALL&f" }}" + if (expires != null) " &7(expires ${dateFormat.format(expires)})" else "")
            }
        }
        lines.add("Prefix (non-inherited): &f${permissionPlayer.ownPrefix}")
        lines.add("Suffix (non-inherited): &f${permissionPlayer.ownSuffix}")
        lines.add("Permissions (${permissionPlayer.permissions.size}):")
        for (permission in permissionPlayer.permissions) {
            val expires = permission.expirationDate
            lines.add("&f- ${permission.permissionString}" + if (expires != null) " &7(expires ${dateFormat.format(expires)})" else "")
        }
        // The whole list goes out in one call once every line is built.
        sendSender(sender, lines)
        return CommandResult.SUCCESS
    }
}
