package nl.rensavik.networkmanager.api.hooks

import java.util.UUID
import nl.rensavik.networkmanager.api.models.player.Player

interface PremiumVanishHook {
    val isEnabled: Boolean
    /**
     * Players online on the network, not counting vanished ones.
     */
    fun getBungeePlayerCount(): Int
    fun getVanishedPlayerCount(): Int
    /**
     * Players on the server, not counting vanished ones.
     */
    fun getServerPlayerCount(serverName: String): Int
    fun isVanished(player: Player): Boolean
    fun isVanished(uuid: UUID): Boolean
}
