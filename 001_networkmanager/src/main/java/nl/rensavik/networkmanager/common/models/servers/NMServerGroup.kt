/*
 * Resolves the group's server ids against the shared server cache on every read. The group's
 * player list and player count are derived from whichever of those servers are currently cached,
 * so nothing is stored between calls.
 */
package nl.rensavik.networkmanager.common.models.servers

import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethodType

class NMServerGroup(override val id: Int, override val groupName: String, override val serverIds: HashSet<Int>) : ServerGroup {
    override var balanceMethodType: BalanceMethodType = BalanceMethodType.RANDOM

    // Servers of this group that are currently in the cache; unknown ids are skipped
    val servers: Set<Server> get() {
        return serverIds.mapNotNull { NetworkManagerProvider.get().cacheManager.cachedServers.getServer(it) }.toSet()
    }

    override val playerList: List<String> get() {
        // Concatenates each cached server's list, so a name listed by two servers appears twice.
        return servers.flatMap { it.playerList }
    }

    override val playerCount: Int get() {
        return servers.sumOf { it.playerCount }
    }
}
