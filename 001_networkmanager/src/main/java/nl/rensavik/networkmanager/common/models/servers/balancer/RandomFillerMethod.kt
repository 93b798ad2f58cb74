/*
 * Chooses the fullest server among those that are online, registered, accessible to the player and
 * pass the version check. Ties are broken at random, which packs players onto the busiest servers.
 */
package nl.rensavik.networkmanager.common.models.servers.balancer

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethod

class RandomFillerMethod : BalanceMethod {
    override fun getServerTarget(servers: List<Server>, player: Player): Server? {
        // Starts below any real count, so the first eligible server always sets max.
        var max = Int.MIN_VALUE
        val results = HashSet<Server>()
        val filtered = servers
                .filter { it.online }
                .filter { it.registered }
                .filter { it.canAccess(player) }
                .filter { it.checkVersion(player) }
        for (server in filtered) {
            val serverUsers = server.playerCount
            // An equal count joins the tie set, and a higher count resets it. For example, counts
            // 5, 8, 8 leave both 8s.
            if (serverUsers >= max) {
                if (serverUsers > max) {
                    max = serverUsers
                    results.clear()
                }
                results.add(server)
            }
        }
        // Null when no server passed the filters.
        return results.randomOrNull()
    }
}
