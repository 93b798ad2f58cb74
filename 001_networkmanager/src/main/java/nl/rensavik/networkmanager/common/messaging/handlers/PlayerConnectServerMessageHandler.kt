/*
 * On a proxy, sends a cached player to a named server, or tells the player they are already there
 * instead of reconnecting.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.PlayerConnectServerData

class PlayerConnectServerMessageHandler(private val networkManager: NetworkManagerPlugin) :
    MessagingHandler<PlayerConnectServerData>() {
    override fun getResultType(): Class<PlayerConnectServerData> {
        return PlayerConnectServerData::class.java
    }

    override fun handle(data: PlayerConnectServerData) {
        if (!networkManager.platformType.isProxy) return
        // A player not cached on this proxy is ignored.
        val nmPlayer = networkManager.cacheManager.cachedPlayers.getIfLoaded(data.uuid) ?: return
        // When the player's current server equals the requested name, the name fills both the
        // servername and server placeholders and no connect is attempted.
        if (nmPlayer.server == data.serverName) {
            nmPlayer.sendMessage(
                Message.SERVER_ALREADY_CONNECTED,
                mapOf("servername" to data.serverName, "server" to data.serverName)
            )
            return
        }
        // The connection result is not used here.
        nmPlayer.connectToServer(data.serverName) { _: Boolean, _: Throwable? -> }
    }
}
