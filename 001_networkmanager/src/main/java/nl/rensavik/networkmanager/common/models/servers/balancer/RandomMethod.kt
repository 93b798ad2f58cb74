/*
 * Picks a random target server for a player from those that are online, registered, accessible and
 * version-compatible.
 */
package nl.rensavik.networkmanager.common.models.servers.balancer

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethod

class RandomMethod : BalanceMethod {
    override fun getServerTarget(servers: List<Server>, player: Player): Server? {
        // Collecting into a hash set drops equal entries before the pick, and no eligible server
        // gives null.
        return servers.asSequence()
            .filter(Server::online)
            .filter(Server::registered)
            .filter { it.canAccess(player) }
            .filter { it.checkVersion(player) }
            .toHashSet()
            .randomOrNull()
    }
}
