/*
 * Implements the group "prefix" subcommand: after the permission check it claims only arguments
 * whose second entry is "prefix", resolves the group named by the first, then sets, removes or
 * lists that group's per-server prefixes. Set and remove both go through
 * permissionManager.setGroupPrefixBase, with remove passing an empty prefix. The server defaults
 * to an empty string, which the listing shows as ALL.
 */
package nl.rensavik.networkmanager.common.commands.permissions

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult

class GroupPrefixCommand(plugin: NetworkManagerPlugin) : SubCommand(plugin) {

    init {
        usage.add("/nmperms group <group> prefix set <prefix> (server) | ... prefix remove (server)")
    }

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (hasBasicPerms(sender, "networkmanager.permissions.group.prefix")) {
            if (args.size >= 2 && args[1].equals("prefix", true)) {
                // Any other second argument returns NO_MATCH. With exactly three arguments only
                // "remove" is complete, so "set" alone prints usage.
                if (args.size == 3 && !args[2].equals("remove", true)) {
                    sendSender(sender, usage)
                    return CommandResult.SUCCESS
                }
            } else return CommandResult.NO_MATCH

            val name = args[0]
            val groupObject = permissionManager.getGroup(name)
            if (groupObject == null) {
                sendSender(sender, "Group $name does not exist.")
                return CommandResult.SUCCESS
            }
            // Stays empty, meaning no specific server, unless a trailing argument supplies one.
            var server = ""
            if (args.size >= 4 && args[2].equals("set", true)) {
                var prefix: String?
                if (args.size >= 5 && !args[3].startsWith("\"")) {
                    server = args[4]
                }
                // A prefix starting with a quote may span several arguments up to the closing quote
                prefix = if (args[3].isNotEmpty() && args[3][0] == '"') {
                    val result = StringBuilder()
                    result.append(args[3].substring(1)).append(" ")
                    // Index of the argument holding the closing quote. It stays 3 when the first
                    // token already ends in a quote. Without a closing quote it becomes the last
                    // argument, so the rest of the line becomes the prefix and no server is read.
                    var lastArg = 3
                    if (!result.toString().endsWith("\" ") && args.size >= 5) {
                        lastArg = args.size - 1
                        for (i in 4 until args.size) {
                            result.append(args[i]).append(" ")
                            if (args[i].endsWith("\"")) {
                                lastArg = i
                                break
                            }
                        }
                    }
                    // The argument after the closing one, if present, is the server. Example: [g,
                    // prefix, set, "&a[VIP, Member]", lobby] gives lastArg 4, server lobby and
                    // prefix &a[VIP Member].
                    if (args.size >= lastArg + 2) {
                        server = args[lastArg + 1]
                    }
                    // Strip the separator space first, because the closing quote sits just before
                    // it.
                    if (result.toString()[result.length - 1] == ' ') {
                        result.deleteCharAt(result.length - 1)
                    }
                    if (result.isNotEmpty() && result.toString()[result.length - 1] == '"') {
                        result.deleteCharAt(result.length - 1)
                    }
                    result.toString()
                } else {
                    args[3]
                }
                val result = permissionManager.setGroupPrefixBase(groupObject, prefix!!, server)
                sendSender(sender, result.response)
            } else if (args.size >= 3 && args[2].equals("remove", true)) {
                if (args.size >= 4) {
                    server = args[3]
                }
                // An empty prefix clears the entry for the given server.
                val result = permissionManager.setGroupPrefixBase(groupObject, "", server)
                sendSender(sender, result.response)
            } else {
                // Reached with two arguments or an unrecognised action: lists every entry as
                // value:server, comma-separated.
                val stringBuilder = StringBuilder()
                val iterator = groupObject.prefixes.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    stringBuilder.append("&f").append(entry.value).append(":").append(entry.key.ifEmpty {
                        "&cALL&f"
                    })
                    if (iterator.hasNext()) {
                        stringBuilder.append(", ")
                    }
                }
                sendSender(sender, "Prefixes for group $name: $stringBuilder")
            }
            return CommandResult.SUCCESS
        }
        return CommandResult.NO_PERMISSION
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        // Suggestions are case-insensitive prefix matches on the keyword being typed.
        return if (args.size == 2 && "prefix".startsWith(args[1], true)) {
            listOf("prefix")
        } else if (args.size == 3 && args[1].equals("prefix", true)) {
            listOf("set", "remove").filter { it.startsWith(args[2], true) }
        } else {
            emptyList()
        }
    }
}
