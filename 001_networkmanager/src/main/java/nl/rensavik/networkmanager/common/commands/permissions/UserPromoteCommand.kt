package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.permissions.Group

/**
 * Moves the player from their group on the ladder to the next higher group on it. The new
 * membership takes the server and expiry of the one it replaces.
 */
class UserPromoteCommand(plugin: NetworkManagerPlugin) : UserLadderMoveCommand(plugin, "promote", "highest") {
    override fun nextGroup(current: Group): Group? = permissionManager.getHigherGroup(current)
}
