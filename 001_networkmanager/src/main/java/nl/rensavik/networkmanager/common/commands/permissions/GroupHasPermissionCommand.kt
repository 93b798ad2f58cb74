/*
 * Reports whether a named group has a permission, optionally scoped to a server and world. It
 * keeps only the group's permissions that apply in that scope and wraps the group's permissions in
 * a PermissionContainer. It then maps the container's tri-state answer to one of three messages.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import net.kyori.adventure.util.TriState

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult
import nl.rensavik.networkmanager.common.models.permissions.PermissionContainer

class GroupHasPermissionCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {

    init {
        usage += "/nmperms group <group> haspermission <permission> (server) (world)"
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        // Access is refused only when the basic check fails and the sender also lacks the
        // per-permission node for args[2]. The size test short-circuits, so args[2] is never read
        // when there are fewer than three arguments.
        if (!hasBasicPerms(
                sender,
                "networkmanager.permissions.group.haspermission"
            ) && (args.size < 3 || !sender.hasPermission("networkmanager.permissions.group.haspermission.${args[2]}"))
        ) {
            return CommandResult.NO_PERMISSION
        }


        if (args.size >= 2 && args[1].equals("haspermission", ignoreCase = true)) {
            if (args.size < 3) {
                sendSender(sender, usage)
                return CommandResult.SUCCESS
            }

            val groupName = args[0]
            val group = permissionManager.getGroup(groupName)
            if (group == null) {
                sendSender(sender, "Group $groupName does not exist.")
                return CommandResult.SUCCESS
            }

            val permission = args[2]
            // Server and world default to empty strings when omitted, and those empty strings are
            // what permissionApplies receives.
            var server = ""
            if (args.size >= 4) {
                server = args[3]
            }

            var world = ""
            if (args.size >= 5) {
                world = args[4]
            }

            val permissions = group.permissions
            val realPermissions = permissions.filter {
                PermissionContainer.permissionApplies(plugin, it, server, world)
            }.map { it.permissionString }

            // The container is built from the full list, and realPermissions is then replaced with
            // the scoped permission strings before hasPermissionTriState is called.
            val permissionContainer = PermissionContainer(permissions)
            permissionContainer.realPermissions = realPermissions
            val tristate = permissionContainer.hasPermissionTriState(permission)
            // TRUE reports the permission as granted and FALSE as denied. Any other value is
            // treated as unset and gets its own message.
            if (tristate == TriState.TRUE) {
                sendSender(sender, "The group ${group.name} has the permission $permission.")
            } else if (tristate == TriState.FALSE) {
                sendSender(sender, "The group ${group.name} does not have the permission $permission.")
            } else {
                sendSender(sender, "The permission $permission is not set.")
            }

        } else return CommandResult.NO_MATCH
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        return if (args.size == 2 && "haspermission".startsWith(args[1], ignoreCase = true)) {
            listOf("haspermission")
        } else emptyList()
    }

}
