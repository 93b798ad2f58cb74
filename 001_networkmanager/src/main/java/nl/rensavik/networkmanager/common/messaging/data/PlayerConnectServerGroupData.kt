package nl.rensavik.networkmanager.common.messaging.data

import java.util.UUID

import nl.rensavik.networkmanager.api.models.servers.balancer.BalanceMethodType

/**
 * Asks the proxy to move a player to a server of the named group, chosen by the given balance
 * method.
 */
class PlayerConnectServerGroupData(val uuid: UUID, val serverGroupName: String, val balanceMethodType: BalanceMethodType)
