package nl.rensavik.networkmanager.api.models.servers.balancer

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.servers.Server

/**
 * Picks the server of a group a player is sent to.
 */
interface BalanceMethod {
    /**
     * The chosen server, or null when none of the servers can take the player.
     */
    fun getServerTarget(servers: List<Server>, player: Player): Server?
}
