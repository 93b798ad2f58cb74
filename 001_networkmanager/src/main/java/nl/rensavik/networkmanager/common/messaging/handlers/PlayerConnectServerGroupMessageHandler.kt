/*
 * Moves a player into a named server group when a proxy receives this message, using the balance
 * method the message carries.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.PlayerConnectServerGroupData

class PlayerConnectServerGroupMessageHandler(private val networkManager: NetworkManagerPlugin) :
    MessagingHandler<PlayerConnectServerGroupData>() {
    override fun getResultType(): Class<PlayerConnectServerGroupData> {
        return PlayerConnectServerGroupData::class.java
    }

    override fun handle(data: PlayerConnectServerGroupData) {
        if (!networkManager.platformType.isProxy) return

        // getIfLoaded only finds players already cached here, so a player not on this proxy, or an
        // unknown group name, ends the handler without any reply.
        val nmPlayer = networkManager.cacheManager.cachedPlayers.getIfLoaded(data.uuid) ?: return
        val serverGroup = networkManager.cacheManager.cachedServers.getServerGroup(data.serverGroupName) ?: return
        val balanceMethodType = data.balanceMethodType
        nmPlayer.connect(serverGroup, balanceMethodType)
    }
}
