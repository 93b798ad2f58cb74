/*
 * Handles "/nmperms user <user> prefix" in three forms: set stores a new own prefix, remove stores
 * an empty one, and any other form shows the player's own prefix. The argument array starts at the
 * player name, so args[1] must be "prefix" or the result is NO_MATCH. The player's UUID is
 * resolved before any branch runs, and both writes go through setPlayerPrefixBase, whose response
 * text is passed back to the sender. Tab completion offers "prefix" and then "set" or "remove".
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class UserPrefixCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        // Without the node the result is NO_PERMISSION before the arguments are looked at.
        return if (hasBasicPerms(sender, "networkmanager.permissions.user.prefix")) {
            if (args.size < 2 || !args[1].equals("prefix", ignoreCase = true)) {
                return CommandResult.NO_MATCH
            }
            // Three arguments are valid only as "prefix remove". "prefix set" with no value shows
            // the usage text.
            if (args.size == 3 && !args[2].equals("remove", ignoreCase = true)) {
                sendSender(sender, usage)
                return CommandResult.SUCCESS
            }
            val playerName = args[0]
            val uuid = permissionManager.getConvertUUIDBase(playerName)
            if (uuid == null) {
                sendSender(sender, "Could not find UUID of player $playerName.")
                return CommandResult.SUCCESS
            }
            // Setting needs at least four arguments. "prefix set" with exactly three was turned
            // away above, and "prefix" alone falls through to the display branch.
            if (args.size >= 4 && args[2].equals("set", ignoreCase = true)) {
                var prefix: String
                // A value starting with a double quote is joined with all later arguments so that
                // spaces survive; one trailing space and then one closing quote are stripped.
                if (args[3].isNotEmpty() && args[3][0] == '"') {
                    var s = StringBuilder(args[3].substring(1)).append(' ')
                    for (i in 4 until args.size) {
                        s.append(args[i]).append(' ')
                    }
                    // Every argument is followed by an appended space, so this check always strips
                    // that last space.
                    if (s.toString()[s.length - 1] == ' ') {
                        s = StringBuilder(s.substring(0, s.length - 1))
                    }
                    // The isNotEmpty check covers a lone quote as the value. Once the space is
                    // stripped nothing is left, and the prefix stored is empty.
                    if (s.isNotEmpty() && s.toString()[s.length - 1] == '"') {
                        s = StringBuilder(s.substring(0, s.length - 1))
                    }
                    prefix = s.toString()
                } else {
                    // Without a leading quote only the first word becomes the prefix, and any
                    // later arguments are ignored.
                    prefix = args[3]
                }
                val response = permissionManager.setPlayerPrefixBase(uuid, prefix)
                sendSender(sender, response.response)
            } else if (args.size >= 3 && args[2].equals("remove", ignoreCase = true)) {
                // Removing stores an empty prefix.
                val response = permissionManager.setPlayerPrefixBase(uuid, "")
                sendSender(sender, response.response)
            } else {
                // Any other form shows the player's own prefix, not an inherited one.
                val prefix = permissionManager.getPlayerOwnPrefixBase(uuid) ?: ""
                sendSender(sender, "Prefix for player(non-inherited) $playerName: $prefix")
            }
            CommandResult.SUCCESS
        } else {
            CommandResult.NO_PERMISSION
        }
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        // An empty second argument also matches, so "prefix" is offered before anything is typed.
        if (args.size == 2 && "prefix".startsWith(args[1], ignoreCase = true)) {
            return listOf("prefix")
        } else if (args.size == 3 && args[1].equals("prefix", ignoreCase = true)) {
            return listOf("set", "remove").filter { it.startsWith(args[2], ignoreCase = true) }
        }
        return emptyList()
    }

    init {
        usage.add("/nmperms user <user> prefix set/remove <prefix>")
    }
}
