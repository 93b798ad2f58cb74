package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * Takes away every group the player has on the ladder of <group>, on any server, and then gives
 * <group> on all servers without expiry.
 */
class UserSetRankCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms user <user> setrank <group>")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.user.setrank")) return CommandResult.NO_PERMISSION
        if (args.size < 2 || !args[1].equals("setrank", ignoreCase = true)) return CommandResult.NO_MATCH
        if (args.size < 3) {
            sendSender(sender, usage)
            return CommandResult.SUCCESS
        }

        val playerName = args[0]
        val groupName = args[2]
        val group = permissionManager.getGroup(groupName)
        if (group == null) {
            sendSender(sender, "Group $groupName does not exist.")
            return CommandResult.SUCCESS
        }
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

        // Collected first, because each removal may update the player's cached groups.
        val memberships = permissionPlayer.cachedGroups.entries
            .flatMap { (server, groups) -> groups.map { server to it } }
        for ((server, cachedGroup) in memberships) {
            val oldGroup = permissionManager.groups[cachedGroup.groupId] ?: continue
            if (oldGroup.ladder != group.ladder) continue
            val removed = permissionManager.removePlayerGroupBase(uuid, oldGroup, server, false, cachedGroup.expirationDate)
            if (!removed.succeeded()) {
                sendSender(sender, removed.response)
                return CommandResult.SUCCESS
            }
        }
        val response = permissionManager.addPlayerGroupBase(uuid, group, "", false, null)
        sendSender(sender, response.response)
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        return if (args.size == 2 && "setrank".startsWith(args[1], ignoreCase = true)) {
            listOf("setrank")
        } else if (args.size == 3 && args[1].equals("setrank", ignoreCase = true)) {
            permissionManager.groups.values.map { it.name }.filter { it.startsWith(args[2], ignoreCase = true) }
        } else emptyList()
    }
}
