/*
 * Keeps an in-memory list of servers and appends timestamped count samples to the named server's
 * data, each sample stored as a two-element JSON array of time then count.
 */
package nl.rensavik.networkmanager.extensions.restapi.handlers

import com.google.gson.JsonArray
import nl.rensavik.networkmanager.extensions.restapi.models.serverstats.ServerData

class ServerStatsHandler {
    val servers: MutableList<ServerData> = ArrayList()
    var lastUpdated: Long = 0

    fun serverExists(name: String): Boolean {
        return servers.any { it.name == name }
    }

    private fun getServerData(name: String): ServerData {
        // Throws NoSuchElementException when no server has this name, so addData callers should
        // check serverExists first.
        return servers.first { it.name == name };
    }

    fun addData(name: String, count: Int, time: Long) {
        val serverData = getServerData(name)
        val jsonArray = JsonArray()
        jsonArray.add(time)
        jsonArray.add(count)
        serverData.data.add(jsonArray)
    }
}
