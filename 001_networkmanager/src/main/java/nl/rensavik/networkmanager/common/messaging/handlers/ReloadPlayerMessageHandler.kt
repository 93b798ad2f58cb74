/*
 * Reloads a player's cached data when another server reports a change to that player, and ignores
 * the report when it names this server's own id.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.PlayerLoadUnloadData
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

class ReloadPlayerMessageHandler(private val networkManager: NetworkManagerPluginBase) :
    MessagingHandler<PlayerLoadUnloadData>() {
    override fun getResultType(): Class<PlayerLoadUnloadData> {
        return PlayerLoadUnloadData::class.java
    }

    override fun handle(data: PlayerLoadUnloadData) {
        // Only messages from other servers go on; one carrying this server's own id ends here
        // without a reload.
        if (data.serverId == networkManager.bootstrap.serverId) return
        // reloadPlayer skips a player who is not loaded here; it runs on an async task.
        networkManager.cacheManager.cachedPlayers.reloadPlayer(data.uuid, false)
        networkManager.debug(" §c|  §7Received Reload Player message for player ${data.uuid}.")
    }
}
