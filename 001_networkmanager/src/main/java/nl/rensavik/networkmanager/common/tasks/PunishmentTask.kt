/*
 * Deactivates expired punishments in storage at a fixed interval, then refreshes the cached
 * punishment data of each cached player who is online.
 */
package nl.rensavik.networkmanager.common.tasks

import nl.rensavik.networkmanager.api.NetworkManagerPlugin

class PunishmentTask(private val plugin: NetworkManagerPlugin) : Runnable {
    /**
     * -1 means no job is scheduled; start() returns early for any other value.
     */
    private var taskId = -1

    fun start() {
        if (taskId != -1) return
        taskId = plugin.scheduler.runRepeatingAsync(this, 1, 10)
        plugin.debug("Started PunishmentTask")
    }

    fun stop() {
        if (taskId != -1) {
            plugin.scheduler.stopRepeating(taskId)
            taskId = -1
        }
    }

    override fun run() {
        val deactivated = plugin.storage.dao.punishmentsDao.deactivateExpiredPunishments()
        if (deactivated > 0) plugin.debug("Deactivated $deactivated expired punishments!")
        // Runs after the storage update, so each refresh happens after the deactivation.
        plugin.cacheManager.cachedPlayers.players.values.forEach { player ->
            if (player.isOnline) {
                plugin.cacheManager.cachedPunishments.updatePlayerPunishmentData(player)
            }
        }
        plugin.debug { "<red>|  <gray>Executed the PunishmentTask!" }
    }
}
