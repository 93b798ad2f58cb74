/*
 * Handles the group suffix subcommand. After a permission check and argument validation, it looks
 * up the named group and does one of three things: sets a suffix (optionally for one server),
 * removes it by passing an empty suffix, or lists the group's current suffixes. Changes go through
 * setGroupSuffixBase on the inherited permission manager, and every reply goes through sendSender.
 * Any call that passes the permission and "suffix" checks returns SUCCESS, including calls naming
 * an unknown group and calls that only get the usage text.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class GroupSuffixCommand(plugin :NetworkManagerPlugin) :SubCommand(plugin) {

    init {
        // Added in init so the inherited usage list already holds this line when execute sends it
        // back on a malformed call.
        usage.add("/nmperms group <group> suffix set <suffix> (server) | ... suffix remove (server)")
    }

    override fun execute(sender :Sender, args :Array<String>) :CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.group.suffix")) {
            return CommandResult.NO_PERMISSION
        }

        // args[0] is the group name and args[1] must be "suffix"; anything else yields NO_MATCH.
        if (args.size < 2 || !args[1].equals("suffix", true)) {
            return CommandResult.NO_MATCH
        }

        // Exactly three arguments are valid only for "remove"; for example, "set" with no suffix
        // gets the usage text.
        if (args.size == 3 && !args[2].equals("remove", true)) {
            sendSender(sender, usage)
            return CommandResult.SUCCESS
        }

        val groupName = args[0]
        val group = permissionManager.getGroup(groupName)
        if (group == null) {
            sendSender(sender, "Group $groupName does not exist.")
            return CommandResult.SUCCESS
        }

        val response :String
        var server = ""
        if (args.size >= 4 && args[2].equals("set", true)) {
            val suffix :String
            // For an unquoted suffix, the fifth argument, if present, is the server; a quoted
            // suffix looks for its server after the closing quote instead.
            if (args.size >= 5 && !args[3].startsWith('"')) {
                server = args[4]
            }

            // A suffix starting with a quote may span several arguments up to the closing quote
            if (args[3].isNotEmpty() && args[3][0] == '"') {
                var result = StringBuilder()
                result.append(args[3].substring(1)).append(" ")

                // lastArg is the index of the argument that closes the quote. It stays 3 when
                // args[3] closes its own quote, and becomes the last index when no closing quote
                // appears.
                var lastArg = 3
                if (!result.toString().endsWith("\" ") && args.size >= 5) {
                    lastArg = args.size - 1
                    // Example: for g suffix set "[A B]" lobby, the builder ends as [A B]" plus a
                    // space, lastArg is 4, server becomes lobby, and the trims below leave [A B].
                    for (i in 4 until args.size) {
                        result.append(args[i]).append(" ")
                        if (args[i].endsWith("\"")) {
                            lastArg = i
                            break
                        }
                    }
                }
                if (args.size >= lastArg + 2) {
                    server = args[lastArg + 1]
                }
                // Drop the trailing separator space first, then the closing quote; a lone quote as
                // the suffix ends up as an empty string.
                if (result.toString()[result.length - 1] == ' ') {
                    result = StringBuilder(result.substring(0, result.length - 1))
                }
                if (result.isNotEmpty() && result.toString()[result.length - 1] == '"') {
                    result = StringBuilder(result.substring(0, result.length - 1))
                }
                suffix = result.toString()
            } else {
                suffix = args[3]
            }

            response = permissionManager.setGroupSuffixBase(group, suffix, server).response
            sendSender(sender, response)
        } else if (args.size >= 3 && args[2].equals("remove", true)) {
            if (args.size >= 4) {
                server = args[3]
            }
            // Removal sets an empty suffix. When no server is given it stays empty, which is the
            // key the listing below shows as ALL.
            response = permissionManager.setGroupSuffixBase(group, "", server).response
            sendSender(sender, response)
        } else {
            // Reached for "group suffix" alone, or for four or more arguments whose third is
            // neither set nor remove.
            val output = StringBuilder()

            val iterator = group.suffixes.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                // Each entry renders as value:key, and an empty key shows the ALL marker; for
                // example, key "" with value [VIP] gives &f[VIP]:&cALL&f.
                output.append("&f").append(entry.value).append(":").append(entry.key.ifEmpty { "&cALL&f" })
                if (iterator.hasNext()) {
                    output.append(", ")
                }
            }

            sendSender(sender, "Suffixes for group $groupName: $output")
        }
        return CommandResult.SUCCESS
    }

    override fun tabComplete(sender :Sender, args :Array<String>) :List<String> {
        // Suggests only for the second and third positions, matching by case-insensitive prefix;
        // the group name and later arguments get nothing.
        return if (args.size == 2 && "suffix".startsWith(args[1], true)) {
            listOf("suffix")
        } else if (args.size == 3 && args[1].equals("suffix", true)) {
            listOf("set", "remove").filter { it.startsWith(args[2], true) }
        } else {
            emptyList()
        }
    }
}
