/*
 * Handles the user subcommand that shows, sets or removes a player's own suffix. After checking
 * the permission node and resolving the player's UUID, execute branches on the third argument.
 * "set" stores a value, "remove" stores an empty string, and anything else reports the
 * non-inherited suffix. A value that starts with a double quote is rebuilt from all remaining
 * arguments, so suffixes can contain spaces.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class UserSuffixCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {
    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        return if (hasBasicPerms(sender, "networkmanager.permissions.user.suffix")) {
            if (args.size < 2 || !args[1].equals("suffix", ignoreCase = true)) {
                return CommandResult.NO_MATCH
            }
            // Three arguments are only valid with "remove". For example, "Steve suffix set" with
            // no value prints usage.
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
            if (args.size >= 4 && args[2].equals("set", ignoreCase = true)) {
                var suffix: String
                // Example: the arguments "\"&7[VIP" and "Member]\"" join into "&7[VIP Member]"
                // once the leading quote, the trailing space and the closing quote are stripped.
                if (args[3].isNotEmpty() && args[3].get(0) == '"') {
                    var s = StringBuilder(args[3].substring(1)).append(' ')
                    if (args.size >= 5) {
                        for (i in 4 until args.size) {
                            s.append(args[i]).append(' ')
                        }
                    }
                    // Every append adds a space after each piece, so this always drops exactly one
                    // trailing space.
                    if (s.toString()[s.length - 1] == ' ') {
                        s = StringBuilder(s.substring(0, s.length - 1))
                    }
                    // The emptiness guard covers a lone quote argument, which leaves an empty
                    // builder after the space is removed.
                    if (s.isNotEmpty() && s.toString()[s.length - 1] == '"') {
                        s = StringBuilder(s.substring(0, s.length - 1))
                    }
                    suffix = s.toString()
                } else {
                    suffix = args[3]
                }
                val response = permissionManager.setPlayerSuffixBase(uuid, suffix)
                sendSender(sender, response.response)
            } else if (args.size >= 3 && args[2].equals("remove", ignoreCase = true)) {
                // Removal is expressed as setting an empty suffix through the same manager call.
                val response = permissionManager.setPlayerSuffixBase(uuid, "")
                sendSender(sender, response.response)
            } else {
                // Reached with only two arguments, or when the third is neither set nor remove; a
                // missing suffix prints as empty.
                val suffix = permissionManager.getPlayerOwnSuffixBase(uuid) ?: ""
                sendSender(sender, "Suffix for player(non-inherited) $playerName: $suffix")
            }
            CommandResult.SUCCESS
        } else {
            CommandResult.NO_PERMISSION
        }
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        if (args.size == 2 && "suffix".startsWith(args[1], ignoreCase = true)) {
            return listOf("suffix")
        } else if (args.size == 3 && args[1].equals("suffix", ignoreCase = true)) {
            return listOf("set", "remove").filter { it.startsWith(args[2], ignoreCase = true) }
        }
        return emptyList()
    }

    init {
        usage.add("/nmperms user <user> suffix set/remove <suffix>")
    }
}
