/*
 * Exposes the shared permissions BaseCommand as a Velocity command with several aliases, passing
 * execution straight through and gating tab completion by permission.
 */
package nl.rensavik.networkmanager.velocity.commands

import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.commands.NMVelocityCommand
import nl.rensavik.networkmanager.common.commands.permissions.BaseCommand
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class PermissionCommandExecutor(networkManager: NMVelocityPlugin)
    : NMVelocityCommand(networkManager, "networkmanagerpermissions", null, listOf("networkmanagerpermissionsbungee", "networkmanagerperms", "nmperms", "nmp")) {
    private val cmd = BaseCommand(networkManager)

    override fun onExecute(sender: Sender, args: Array<String>) {
        cmd.execute(sender, args)
    }

    override fun onTabComplete(sender: Sender, args: Array<String>): List<String> {
        // Only senders holding at least one of these three permissions get suggestions, and
        // everyone else gets an empty list. The raw args go through BaseCommand.resolveArgs before
        // completion, while onExecute forwards them untouched.
        return if (!(sender.hasPermission("networkmanager.permissions") || sender.hasPermission("networkmanager.admin") || sender.hasPermission("networkmanager.tabcomplete"))) {
            emptyList()
        } else cmd.tabComplete(sender, BaseCommand.resolveArgs(args))
    }
}
