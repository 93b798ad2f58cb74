/*
 * Periodically takes a snapshot of each server's online player count and of each player's UUID and
 * ping, builds one JSON document from it and stores it through the analytics DAO. start schedules
 * run on the plugin's async repeating scheduler and keeps the returned id. stop cancels that id
 * and resets it, so the task can be started again.
 */
package nl.rensavik.networkmanager.common_proxy.tasks

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase

class AdvancedAnalyticsTask(private val plugin: NetworkManagerPluginProxyBase) : Runnable {
    /**
     * -1 means nothing is scheduled. start and stop both check it, so start never schedules the
     * task twice and stop never cancels an id it does not hold.
     */
    private var taskId = -1

    fun start() {
        if (taskId != -1) return
        taskId = plugin.scheduler.runRepeatingAsync(this, 10, 300)
    }

    fun stop() {
        if (taskId != -1) {
            plugin.scheduler.stopRepeating(taskId)
            taskId = -1
        }
    }

    fun isRunning(): Boolean = taskId != -1

    override fun run() {
        val jsonObject = JsonObject()
        val jsonArray = JsonArray()

        // This builds {"data":[{"server":…,"online":…,"players":[{"uuid":…,"ping":…}]}]}. A server
        // with no players still gets an entry with online 0 and an empty players array.
        plugin.allServerNames.forEach { serverName ->
            val players = plugin.getPlayersOnServer(serverName)
            val serverObject = JsonObject().apply {
                addProperty("server", serverName)
                addProperty("online", players.size)
                val playersArray = JsonArray().also {
                players.keys.forEach { playerUUID ->
                    val ping = plugin.bootstrap.getPlayerPing(playerUUID)
                        val player = JsonObject().apply {
                            addProperty("uuid", playerUUID.toString())
                            addProperty("ping", ping)
                        }
                        it.add(player)
                    }
                }
                add("players", playersArray)
            }
            jsonArray.add(serverObject)
        }

        jsonObject.add("data", jsonArray)

        val data = jsonObject.toString()
        plugin.storage.dao.analyticsDao.insertAdvancedAnalytics(data)
        plugin.debug { "<red>|  <gray>Executed the AdvancedAnalyticsTask!" }
    }
}
