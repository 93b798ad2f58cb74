/*
 * Applies a punishment received from another server: it is added to the local punishment cache if
 * its id is new, then, on non-Bukkit platforms, an alert is sent and, for an online player with an
 * active punishment, the punishment actions are run.
 */
package nl.rensavik.networkmanager.common.messaging.handlers

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.punishments.Punishment
import nl.rensavik.networkmanager.common.messaging.MessagingHandler
import nl.rensavik.networkmanager.common.models.punishments.NMPunishment
import nl.rensavik.networkmanager.common.modules.NMCachedPunishments

class PlayerPunishmentMessageHandler(private val networkManager: NetworkManagerPlugin) :
    MessagingHandler<Punishment>() {
    override fun getResultType(): Class<Punishment> {
        return Punishment::class.java
    }

    override fun handle(data: Punishment) {
        networkManager.debug(" §c|  §7Received Player Punishment message. Data: $data")
        val cachedPunishments = networkManager.cacheManager.cachedPunishments as NMCachedPunishments
        // The cast to NMPunishment and the plugin reference happen only for new ids, so a
        // duplicate message leaves the cache as it is, though the alert below still fires.
        if (cachedPunishments.getPunishment(data.id) == null) {
            (data as NMPunishment).setNetworkManagerPlugin(networkManager)
            cachedPunishments.addPunishment(data)
        }
        if (networkManager.platformType.isBukkitBased) return
        cachedPunishments.sendPunishmentAlert(data)
        if (networkManager.isPlayerOnline(data.uuid, false) && data.isActive) {
            val player = networkManager.getPlayer(data.uuid) ?: return
            player.executePunishmentActions(data)
        }
    }
}
