package nl.rensavik.networkmanager.common.commands.permissions

import java.util.UUID
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.common.commands.CommandResult
import nl.rensavik.networkmanager.common.models.permissions.PermissionPlayerBase

/**
 * The user subcommands of the form "/nmperms user <user> <word> <argument>" that change the
 * player's place on a ladder (promote, demote, setrank). The permission node is
 * networkmanager.permissions.user.<word>; without the argument the usage text is shown.
 */
abstract class UserRankSubCommand(plugin: NetworkManagerPlugin, private val word: String, argument: String) : SubCommand(plugin) {
    init {
        usage.add("/nmperms user <user> $word <$argument>")
    }

    /**
     * Runs the subcommand for the player name and the argument typed after the word.
     */
    protected abstract fun execute(sender: Sender, playerName: String, argument: String): CommandResult

    /**
     * The tab completions offered for the argument, before filtering by what was typed.
     */
    protected abstract fun argumentCompletions(): List<String>

    override fun execute(sender: Sender, args: Array<String>): CommandResult {
        if (!hasBasicPerms(sender, "networkmanager.permissions.user.$word")) return CommandResult.NO_PERMISSION
        if (args.size < 2 || !args[1].equals(word, ignoreCase = true)) return CommandResult.NO_MATCH
        if (args.size < 3) {
            sendSender(sender, usage)
            return CommandResult.SUCCESS
        }
        return execute(sender, args[0], args[2])
    }

    override fun tabComplete(sender: Sender, args: Array<String>): List<String> {
        return if (args.size == 2 && word.startsWith(args[1], ignoreCase = true)) {
            listOf(word)
        } else if (args.size == 3 && args[1].equals(word, ignoreCase = true)) {
            argumentCompletions().filter { it.startsWith(args[2], ignoreCase = true) }
        } else emptyList()
    }

    /**
     * The player's UUID and permission data; null, after telling the sender which one is
     * missing, when either cannot be found.
     */
    protected fun findPermissionPlayer(sender: Sender, playerName: String): Pair<UUID, PermissionPlayerBase>? {
        val uuid = permissionManager.getConvertUUIDBase(playerName)
        if (uuid == null) {
            sendSender(sender, "Could not find UUID of player $playerName.")
            return null
        }
        val permissionPlayer = permissionManager.getPermissionPlayer(uuid)
        if (permissionPlayer == null) {
            sendSender(sender, "Could not load permission data of player $playerName.")
            return null
        }
        return uuid to permissionPlayer
    }
}
