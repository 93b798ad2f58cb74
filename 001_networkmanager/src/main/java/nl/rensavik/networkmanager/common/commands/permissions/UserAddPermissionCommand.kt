/*
 * Handles the user "add" subcommand, which grants a single permission node to a player whose name
 * is resolved to a UUID. The optional positional arguments give server, world and expiry in that
 * order, so an expiry can only be set when a server and a world are also given.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import java.util.Date

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.utils.TimeUtils
import nl.rensavik.networkmanager.common.commands.CommandResult

class UserAddPermissionCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {

    override fun execute(sender: Sender, args: Array<String>): CommandResult = if (hasBasicPerms(sender, "networkmanager.permissions.user.add")) {
        if (args.size >= 2 && args[1].equals("add", true)) {
            if (args.size < 3) {
                sendSender(sender, usage)
            } else {
                val playerName = args[0]
                val permission = args[2]
                val uuid = permissionManager.getConvertUUIDBase(playerName)
                if (uuid == null) {
                    sendSender(sender, "Could not find UUID for player $playerName.")
                } else {
                    // Missing positions default to empty strings and a null expiry.
                    var world = ""
                    var server = ""
                    var expires: Date? = null
                    if (args.size >= 4) server = args[3]
                    if (args.size >= 5) world = args[4]
                    if (args.size >= 6) {
                        expires = TimeUtils.getDate(args[5], permissionManager.permissionsDateFormat)
                        if (expires == null) {
                            sendSender(sender, "Invalid expiration format.")
                            // Returns SUCCESS so the dispatcher counts the command as handled, and
                            // the sender sees only this error rather than the usage list.
                            return CommandResult.SUCCESS
                        }
                    }
                    // "all" in either position becomes the empty string, the same value used when
                    // the argument is left out. For example, "add fly all nether" sends server ""
                    // and world "nether".
                    if (server.equals("all", true)) server = ""
                    if (world.equals("all", true)) world = ""
                    val response = permissionManager.addPlayerPermissionBase(uuid, permission, world, server, expires)
                    sendSender(sender, response.response)
                }
            }
            CommandResult.SUCCESS
        } else {
            CommandResult.NO_MATCH
        }
    } else {
        CommandResult.NO_PERMISSION
    }

    /**
     * Only the keyword is completed; the permission and later arguments get no suggestions.
     */
    override fun tabComplete(sender: Sender, args: Array<String>) = when {
        args.size == 2 && "add".startsWith(args[1], true) -> listOf("add")
        else -> emptyList()
    }


    init {
        usage.add("/nmperms user <user> add <permission> (server) (world) (expires)")
    }
}
