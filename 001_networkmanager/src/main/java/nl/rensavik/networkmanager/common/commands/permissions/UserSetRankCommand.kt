package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * Takes away every group the player has on the ladder of <group>, on any server, and then gives
 * <group> on all servers without expiry.
 */
class UserSetRankCommand(plugin: NetworkManagerPlugin) : UserRankSubCommand(plugin, "setrank", "group") {
    override fun execute(sender: Sender, playerName: String, argument: String): CommandResult {
        val groupName = argument
        val group = permissionManager.getGroup(groupName)
        if (group == null) {
            sendSender(sender, "Group $groupName does not exist.")
            return CommandResult.SUCCESS
        }
        val (uuid, permissionPlayer) = findPermissionPlayer(sender, playerName) ?: return CommandResult.SUCCESS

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

    override fun argumentCompletions(): List<String> = permissionManager.groups.values.map { it.name }
}
