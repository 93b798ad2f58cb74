/*
 * Of the servers that are online, registered, accessible to the player and pass the version check,
 * picks the one with the fewest players, or null when none qualify.
 */
package nl.rensavik.networkmanager.common.models.servers.balancer

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethod

class ProgressiveLowestMethod : BalanceMethod {
    override fun getServerTarget(servers: List<Server>, player: Player): Server? {
        // minByOrNull keeps the earliest server on a tie.
        return servers.asSequence()
                .filter { it.online }
                .filter { it.registered }
                .filter { it.canAccess(player) }
                .filter { it.checkVersion(player) }
                .minByOrNull { it.playerCount }
    }
}
