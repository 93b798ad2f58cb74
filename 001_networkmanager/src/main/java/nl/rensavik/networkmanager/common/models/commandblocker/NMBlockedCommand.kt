package nl.rensavik.networkmanager.common.models.commandblocker

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import nl.rensavik.networkmanager.api.models.commandblocker.BlockedCommand
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * One row of nm_blockedcommands. With [bypassPermission] set, players holding
 * networkmanager.commandblocker.bypass.<name> (or the general bypass node) are not blocked.
 */
class NMBlockedCommand(
    val name: String,
    override val command: String,
    override val server: String?,
    override val customMessage: String?,
    val bypassPermission: Boolean,
    override val enabled: Boolean
) : BlockedCommand {
    /**
     * Compiled once, case-insensitively; an invalid expression gives null so the entry is skipped.
     */
    override val commandPattern: Pattern? = try {
        Pattern.compile(command, Pattern.CASE_INSENSITIVE)
    } catch (ex: PatternSyntaxException) {
        null
    }

    override fun hasBypassPermission(player: Player): Boolean {
        if (!bypassPermission) return false
        return player.anyPermission("networkmanager.commandblocker.bypass.$name", "networkmanager.commandblocker.bypass")
    }

    override fun toString(): String =
        "NMBlockedCommand(name='$name', command='$command', server=$server, customMessage=$customMessage, bypassPermission=$bypassPermission, enabled=$enabled)"
}
