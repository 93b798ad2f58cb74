/*
 * Serves online-player lists as JSON text over two GET routes: the bare route maps each server
 * name to an array of its players, and the parameterised route returns one flat array for a single
 * name. Both read from the network manager on every request, so nothing is cached between calls
 * here.
 */
package nl.rensavik.networkmanager.extensions.restapi.routes

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.extensions.restapi.RestAPI

fun Route.onlinePlayers(restAPI: RestAPI) {
    route("onlinePlayers") {
        get {
            call.respond(collect(restAPI).toString())
        }
        get("/{server}") {
            // Leaves the handler without responding when the path parameter is absent.
            val serverName = call.parameters["server"] ?: return@get
            call.respond(collectServer(restAPI, serverName).toString())
        }
    }
}

private fun collect(restAPI: RestAPI): JsonObject {
    val data = JsonObject()
    // Each name from allServerNames becomes one key whose array holds the values of that server's
    // player map; an empty map still yields the key with an empty array.
    restAPI.networkManager.allServerNames.forEach { serverName ->
        val players = JsonArray()
        restAPI.networkManager.getPlayersOnServer(serverName).values.forEach { players.add(it) }
        data.add(serverName, players)
    }
    return data
}

private fun collectServer(restAPI: RestAPI, serverName: String): JsonArray {
    val data = JsonArray()
    // With the server manager module enabled, the name may also refer to a server group
    if (restAPI.networkManager.cacheManager.cachedValues.getBoolean(Module.SERVERMANAGER)) {
        // The group's players are added first, then any players on a server of the same name, so a
        // name matching both gets both lists with no de-duplication.
        restAPI.networkManager.cacheManager.cachedServers.getServerGroup(serverName)?.playerList?.forEach { data.add(it) }
    }
    restAPI.networkManager.getPlayersOnServer(serverName).values.forEach { data.add(it) }
    return data
}
