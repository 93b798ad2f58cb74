package nl.rensavik.networkmanager.common.models.servers

import nl.rensavik.networkmanager.api.NetworkManagerProvider
import nl.rensavik.networkmanager.api.models.servers.Server
import nl.rensavik.networkmanager.api.models.servers.ServerGroup
import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethodType

/**
 * serverIds is kept and returned by reference, so changes to the returned set change this group.
 */
class NMServerGroup(private val id: Int, private val groupName: String, private val serverIds: HashSet<Int>) : ServerGroup {
    private var balanceMethodType: BalanceMethodType = BalanceMethodType.RANDOM
    override fun getId(): Int {
        return id
    }

    override fun getGroupName(): String {
        return groupName
    }

    override fun getServerIds(): HashSet<Int> {
        return serverIds
    }

    override fun getBalanceMethodType(): BalanceMethodType {
        return balanceMethodType
    }

    fun setBalanceMethodType(balanceMethodType: BalanceMethodType) {
        this.balanceMethodType = balanceMethodType
    }

    // Servers of this group that are currently in the cache; unknown ids are skipped
    fun getServers(): Set<Server> {
        // The cache is looked up again on every call, so the result and the totals below reflect
        // the cache at call time.
        return serverIds.mapNotNull { NetworkManagerProvider.get().cacheManager.cachedServers.getServer(it) }.toSet()
    }

    override fun getPlayerList(): List<String> {
        return getServers().flatMap { it.playerList }
    }

    override fun getPlayerCount(): Int {
        // Only cached servers are counted, so an empty or uncached group gives 0.
        return getServers().sumOf { it.playerCount }
    }
}
