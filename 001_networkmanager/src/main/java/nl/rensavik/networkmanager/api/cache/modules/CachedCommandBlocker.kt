package nl.rensavik.networkmanager.api.cache.modules

import nl.rensavik.networkmanager.api.models.commandblocker.BlockedCommand
import nl.rensavik.networkmanager.api.models.player.Player

interface CachedCommandBlocker {
    /**
     * Keyed by the blocked command.
     */
    val blockedCommands: MutableMap<String, BlockedCommand>
    fun reload()
    /**
     * The blocked command that applies to this input for the player, or null when it may run.
     */
    fun containsCommand(player: Player, input: String): BlockedCommand?
    /**
     * Returns the inputs that are blocked for the player, i.e. the ones to remove.
     */
    fun filterBlockedCommands(player: Player, commands: Collection<String>): Set<String>
}
