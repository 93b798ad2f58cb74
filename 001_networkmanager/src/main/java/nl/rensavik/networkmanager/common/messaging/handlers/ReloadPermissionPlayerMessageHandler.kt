/*
 * Reloads one player's permissions when another server requests it, skipping messages this server
 * sent itself.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.PermissionReloadData
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

class ReloadPermissionPlayerMessageHandler(private val networkManager: NetworkManagerPlugin) :
    MessagingHandler<PermissionReloadData>() {
    override fun getResultType(): Class<PermissionReloadData> {
        return PermissionReloadData::class.java
    }

    override fun handle(data: PermissionReloadData) {
        // The cast assumes the plugin is a NetworkManagerPluginBase, which holds the bootstrap
        // serverId.
        if (data.serverId == (networkManager as NetworkManagerPluginBase).bootstrap.serverId) return
        val uuid = data.uuid
        // A player for whom isPlayerOnline(uuid, false) is false is skipped without reload or log;
        // otherwise the reload is logged with the requesting server's name.
        if (!networkManager.isPlayerOnline(uuid, false)) return
        networkManager.permissionManager.reloadPlayer(uuid)
        networkManager.logger.info("Reloaded permission player: " + uuid + " on request of server " + data.serverName)
    }
}
