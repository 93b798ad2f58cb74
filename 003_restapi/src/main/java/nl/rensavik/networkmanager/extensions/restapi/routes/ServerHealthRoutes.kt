/*
 * Registers a GET serverHealth endpoint that reports JVM heap figures and the network's online
 * player count as a JSON object, sent as a string.
 */
package nl.rensavik.networkmanager.extensions.restapi.routes

import com.google.gson.JsonObject
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import nl.rensavik.networkmanager.extensions.restapi.RestAPI

fun Route.serverHealth(restAPI: RestAPI) {
    route("serverHealth") {
        get {
            val jsonObject = JsonObject()
            jsonObject.addProperty("total_memory", Runtime.getRuntime().totalMemory())
            jsonObject.addProperty("free_memory", Runtime.getRuntime().freeMemory())
            // Used memory is total minus free heap, e.g. 512 MB total and 200 MB free gives 312
            // MB.
            jsonObject.addProperty("used_memory", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
            jsonObject.addProperty("players", restAPI.networkManager.onlinePlayersCount)

            call.respond(jsonObject.toString())
        }
    }
}
