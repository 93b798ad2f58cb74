package nl.rensavik.networkmanager.api.models.commandblocker

import java.util.regex.Pattern
import nl.rensavik.networkmanager.api.models.player.Player

/**
 * A command that players may not run. The command is a regular expression; server is a server or
 * server group name, empty or null for every server.
 */
interface BlockedCommand {
    val command: String
    val server: String?
    /**
     * Message sent instead of the default one, with %command% for the typed command.
     */
    val customMessage: String?
    val enabled: Boolean
    /**
     * The compiled command, or null when it is not a valid regular expression.
     */
    val commandPattern: Pattern?

    fun hasBypassPermission(player: Player): Boolean
}
