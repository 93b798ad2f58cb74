package nl.rensavik.networkmanager.api.models.servers

import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethodType

/**
 * A named set of servers that players are sent to as one, spread by the balance method.
 */
interface ServerGroup {
    val id: Int
    val groupName: String
    val serverIds: HashSet<Int>
    val balanceMethodType: BalanceMethodType
    /**
     * Names of the players on the group's servers.
     */
    val playerList: List<String>
    val playerCount: Int
}
