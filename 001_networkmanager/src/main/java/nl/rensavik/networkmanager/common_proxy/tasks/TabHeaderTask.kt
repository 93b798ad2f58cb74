/*
 * Refreshes the tab-list header and footer of every cached player on a repeating async schedule
 * whose period is refreshRate.
 */
package nl.rensavik.networkmanager.common_proxy.tasks

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.player.Player

class TabHeaderTask(private val networkManager: NetworkManagerPlugin) : Runnable {
    private var taskId = -1
    var refreshRate = 0

    fun start() {
        // With a refreshRate of 0 or less the task is never scheduled. A new rate takes effect
        // only after stop and then start.
        if (taskId == -1 && refreshRate > 0) {
            taskId = networkManager.scheduler.runRepeatingAsync(this, refreshRate)
        }
    }

    fun stop() {
        if (taskId != -1) {
            networkManager.scheduler.stopRepeating(taskId)
            taskId = -1
        }
    }

    override fun run() {
        networkManager.cacheManager.cachedPlayers.players.values.forEach(Player::updateTabHeaderAndFooter)
    }
}
