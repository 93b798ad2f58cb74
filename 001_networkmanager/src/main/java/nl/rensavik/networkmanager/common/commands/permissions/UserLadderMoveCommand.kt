package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.permissions.Group
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

/**
 * Moves the player from their group on the ladder to the neighbouring group given by [nextGroup].
 * The new membership takes the server and expiry of the one it replaces. [end] names the end of
 * the ladder ("highest"/"lowest") where there is no next group.
 */
abstract class UserLadderMoveCommand(plugin: NetworkManagerPlugin, word: String, private val end: String) :
    UserRankSubCommand(plugin, word, "ladder") {

    /**
     * The group the player moves to from [current], or null at the end of the ladder.
     */
    protected abstract fun nextGroup(current: Group): Group?

    override fun execute(sender: Sender, playerName: String, argument: String): CommandResult {
        val ladder = argument
        val (uuid, permissionPlayer) = findPermissionPlayer(sender, playerName) ?: return CommandResult.SUCCESS
        val current = permissionPlayer.getGroup(ladder)
        if (current == null) {
            sendSender(sender, "Player $playerName has no group on the $ladder ladder.")
            return CommandResult.SUCCESS
        }
        val next = nextGroup(current)
        if (next == null) {
            sendSender(sender, "${current.name} is the $end group in the $ladder ladder!")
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
        val added = permissionManager.addPlayerGroupBase(uuid, next, server, false, expires)
        sendSender(sender, added.response)
        return CommandResult.SUCCESS
    }

    override fun argumentCompletions(): List<String> = permissionManager.groups.values.map { it.ladder }.distinct()
}
