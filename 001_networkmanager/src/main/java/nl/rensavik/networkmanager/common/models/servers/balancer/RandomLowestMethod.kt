/*
 * Chooses the emptiest server among those that are online, registered, accessible to the player
 * and pass the version check. It picks at random among servers that share the lowest player count.
 */
package nl.rensavik.networkmanager.common.models.servers.balancer

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethod

class RandomLowestMethod : BalanceMethod {
    override fun getServerTarget(servers: List<Server>, player: Player): Server? {
        // Starts above any real count, so the first eligible server always sets min.
        var min = Int.MAX_VALUE
        val results = HashSet<Server>()
        val filtered = servers
                .filter { it.online }
                .filter { it.registered }
                .filter { it.canAccess(player) }
                .filter { it.checkVersion(player) }
        for (server in filtered) {
            val serverUsers = server.playerCount
            // A lower count resets the tie set, and an equal one joins it. For example, counts 3,
            // 1, 1 leave both 1s.
            if (serverUsers <= min) {
                if (serverUsers < min) {
                    min = serverUsers
                    results.clear()
                }
                results.add(server)
            }
        }
        // Null when filtering left no server.
        return results.randomOrNull()
    }
}
