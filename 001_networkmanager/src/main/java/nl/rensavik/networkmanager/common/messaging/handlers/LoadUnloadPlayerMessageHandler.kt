/*
 * Keeps this platform's player cache in step with load and unload notices from other servers,
 * while Bukkit-based platforms ignore the notices.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.messaging.data.PlayerLoadUnloadData
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

class LoadUnloadPlayerMessageHandler(private val networkManager: NetworkManagerPluginBase)
    : MessagingHandler<PlayerLoadUnloadData>() {
    override fun getResultType() = PlayerLoadUnloadData::class.java

    override fun handle(data: PlayerLoadUnloadData) {
        if (networkManager.platformType.isBukkitBased) return
        // A notice carrying this platform's own serverId came from here and is skipped.
        if (networkManager.bootstrap.serverId == data.serverId) return

        val loadedPlayer = networkManager.cacheManager.cachedPlayers.getIfLoaded(data.uuid)
        // A cached player who is not online here is unloaded and handling stops. Otherwise the
        // player is fetched with getPlayer, and a debug line is written only when that returns a
        // player.
        if (loadedPlayer != null && !loadedPlayer.isOnline) {
            networkManager.debug("Unloading player ${loadedPlayer.name} with UUID: ${data.uuid}")
            loadedPlayer.unload(false)
            return
        }
        val player = networkManager.cacheManager.cachedPlayers.getPlayer(data.uuid)
            ?: return
        networkManager.debug("Successfully loaded player ${player.name} with UUID: ${data.uuid}")
    }
}
