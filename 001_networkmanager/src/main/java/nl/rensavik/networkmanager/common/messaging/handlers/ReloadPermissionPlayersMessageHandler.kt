/*
 * Reloads permissions for all players when a broadcast arrives; as with the group reload, the
 * string payload is the sender's server id, and the sending server ignores its own message before
 * any reload or log.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

class ReloadPermissionPlayersMessageHandler(private val networkManager: NetworkManagerPlugin) :
    MessagingHandler<String>() {
    override fun getResultType(): Class<String> {
        return String::class.java
    }

    override fun handle(data: String) {
        if (data == (networkManager as NetworkManagerPluginBase).bootstrap.serverId) return
        networkManager.permissionManager.reloadPlayers()
        networkManager.logger.info("Reloaded all players.")
    }
}
