package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.permissions.Group

/**
 * Moves the player from their group on the ladder to the next lower group on it. The new
 * membership takes the server and expiry of the one it replaces.
 */
class UserDemoteCommand(plugin: NetworkManagerPlugin) : UserLadderMoveCommand(plugin, "demote", "lowest") {
    override fun nextGroup(current: Group): Group? = permissionManager.getLowerGroup(current)
}
