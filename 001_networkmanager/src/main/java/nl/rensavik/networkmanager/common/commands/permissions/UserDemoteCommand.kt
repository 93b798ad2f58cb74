package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * Moves the player from their group on the ladder to the next lower group on it. The new
 * membership takes the server and expiry of the one it replaces.
 */
class UserDemoteCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms user <user> demote <ladder>")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.user.demote")) return CommandResult.NO_PERMISSION
        if (args.size < 2 || !args[1].equals("demote", ignoreCase = true)) return CommandResult.NO_MATCH
        if (args.size < 3) {
            sendSender(sender, usage)
            return CommandResult.SUCCESS
        }

        val playerName = args[0]
        val ladder = args[2]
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
        val current = permissionPlayer.getGroup(ladder)
        if (current == null) {
            sendSender(sender, "Player $playerName has no group on the $ladder ladder.")
            return CommandResult.SUCCESS
        }
        val lower = permissionManager.getLowerGroup(current)
        if (lower == null) {
            sendSender(sender, "${current.name} is the lowest group in the $ladder ladder!")
            return CommandResult.SUCCESS
        }

        // The membership being replaced, found by group id in any server's list.
        val entry = permissionPlayer.cachedGroups.entries
            .flatMap { (server, groups) -> groups.map { server to it } }
            .firstOrNull { it.second.groupId == current.id }
        val server = entry?.first ?: ""
        val expires = entry?.second?.expirationDate
        val removed = permissionManager.removePlayerGroupBase(uuid, current, server, false, expires)
        if (!removed.succeeded()) {
            sendSender(sender, removed.response)
            return CommandResult.SUCCESS
        }
        val added = permissionManager.addPlayerGroupBase(uuid, lower, server, false, expires)
        sendSender(sender, added.response)
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        return if (args.size == 2 && "demote".startsWith(args[1], ignoreCase = true)) {
            listOf("demote")
        } else if (args.size == 3 && args[1].equals("demote", ignoreCase = true)) {
            permissionManager.groups.values.map { it.ladder }.distinct().filter { it.startsWith(args[2], ignoreCase = true) }
        } else emptyList()
    }
}
