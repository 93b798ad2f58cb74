/*
 * Periodically records the network-wide online player count and a JSON array of per-server player
 * counts through the analytics DAO. Scheduling works as in the other tasks: start does nothing
 * while taskId holds a scheduled id, and stop resets taskId to -1.
 */
package nl.rensavik.networkmanager.common_proxy.tasks

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import java.util.HashMap

class ServerAnalyticsTask(private val plugin: NetworkManagerPluginProxyBase) : Runnable {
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
        val data: MutableMap<String, Any> = HashMap()
        val array = JsonArray()

        plugin.allServerNames.forEach { name ->
            val players = plugin.bootstrap.getOnlinePlayersOnServerCount(name)

            val server = JsonObject().also {
                it.addProperty("name", name)
                it.addProperty("players", players)
            }

            array.add(server)
        }

        // The total comes from plugin.onlinePlayersCount and is not the sum of the per-server
        // counts in the array.
        data["global"] = plugin.onlinePlayersCount
        data["servers"] = array

        // Both values are read back from the map. The total's string form is parsed back to an
        // Int, and the array is serialized to text such as [{"name":"lobby","players":3}].
        val onlineCount: Int = data["global"].toString().toInt()
        val serverData: String = data["servers"].toString()

        plugin.storage.dao.analyticsDao.insertServerAnalytics(onlineCount, serverData)
        plugin.debug { "<red>|  <gray>Executed the ServerAnalyticsTask!" }
    }
}
