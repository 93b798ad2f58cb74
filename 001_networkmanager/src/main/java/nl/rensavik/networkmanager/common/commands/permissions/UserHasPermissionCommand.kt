/*
 * Answers whether a player holds a permission node, optionally scoped to a server and a world.
 * execute checks access, parses the arguments and resolves the name to a UUID. It then waits on
 * the permission lookup's future inside a runAsync block and reports one of three outcomes: has,
 * lacks or not set. Lookup failures are printed and reported to the sender as a generic error.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import java.util.concurrent.ExecutionException

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class UserHasPermissionCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    init {
        usage.add("/nmperms user <user> haspermission <permission> (server) (world)")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        // Access is granted either by the general haspermission node or by a node ending in the
        // queried permission. For example, querying fly needs
        // networkmanager.permissions.user.haspermission.fly. The size check keeps args[2] in
        // range.
        if (!hasBasicPerms(sender, "networkmanager.permissions.user.haspermission")
                && !(args.size >= 3 && sender.hasPermission("networkmanager.permissions.user.haspermission." + args[2]))) return CommandResult.NO_PERMISSION
        if (args.size >= 2 && args[1].equals("haspermission", ignoreCase = true)) {
            if (args.size >= 3) {
                val playerName = args[0]
                val permission = args[2]
                // Server and world default to empty strings when omitted, so playerHasPermission
                // always receives non-null values for both.
                var server = ""
                if (args.size >= 4) {
                    server = args[3]
                }
                var world = ""
                if (args.size >= 5) {
                    world = args[4]
                }
                val serverFinal = server
                val worldFinal = world
                val uuid = permissionManager.getConvertUUIDBase(playerName)
                if (uuid == null) {
                    sendSender(sender, "Could not find UUID of player $playerName.")
                } else {
                    // future.get() blocks until the lookup finishes, so the wait and the reply
                    // both happen inside the runAsync block. The SUCCESS returned by execute says
                    // nothing about the outcome of the lookup.
                    permissionManager.scheduler.runAsync {
                        val future = _permissionManager.playerHasPermission(uuid, permission, worldFinal, serverFinal)
                        try {
                            val has = future.get()
                            // A null result is a third state, reported as the permission not being
                            // set.
                            if (has != null) {
                                if (has) {
                                    sendSender(sender, "$playerName has the permission $permission.")
                                } else {
                                    sendSender(sender, "$playerName&c does not &fhave the permission $permission.")
                                }
                            } else {
                                sendSender(sender, "The permission $permission is not set.")
                            }
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                            // Restores the interrupt flag, which is cleared when
                            // InterruptedException is thrown.
                            Thread.currentThread().interrupt()
                            sendSender(sender, "Could not check the permission $permission for $playerName.")
                        } catch (e: ExecutionException) {
                            e.printStackTrace()
                            sendSender(sender, "Could not check the permission $permission for $playerName.")
                        }
                    }
                }
            } else {
                sendSender(sender, usage)
            }
        } else {
            return CommandResult.NO_MATCH
        }
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        return if (args.size == 2 && "haspermission".startsWith(args[1], ignoreCase = true)) {
            listOf("haspermission")
        } else {
            emptyList()
        }
    }
}
