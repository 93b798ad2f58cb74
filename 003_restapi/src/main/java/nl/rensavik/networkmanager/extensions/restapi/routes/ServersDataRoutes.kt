/*
 * Adds a GET route at server/{name} that looks a server up by name in the network manager's cache
 * and answers with a JSON string. The response depends first on whether the server manager module
 * is enabled, then on whether the cache knows the name. If the module is off, the answer is 400.
 * If the name is unknown, it is 404. Otherwise the server's id, names, motd and flags are
 * returned.
 */
package nl.rensavik.networkmanager.extensions.restapi.routes

import com.google.gson.JsonObject
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.extensions.restapi.RestAPI

fun Route.serverData(restAPI: RestAPI) {
    route("server") {
        get("/{name}") {
            // A request without a name parameter ends here without any response being written.
            val name = call.parameters["name"] ?: return@get
            val serverName = name
            // The module check comes first, so the cached servers are never read while the module
            // is disabled.
            if (restAPI.networkManager.cacheManager.cachedValues.getBoolean(Module.SERVERMANAGER)) {
                val cachedServers = restAPI.networkManager.cacheManager.cachedServers
                val server = cachedServers.getServer(serverName)
                if (server != null) {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("id", server.id)
                    jsonObject.addProperty("name", server.serverName)
                    jsonObject.addProperty("displayName", server.displayName)
                    jsonObject.addProperty("motd", server.motd)
                    jsonObject.addProperty("online", server.online)
                    jsonObject.addProperty("restricted", server.restricted)
                    jsonObject.addProperty("registered", server.registered)
                    // The Gson object is serialized to text and sent with the default status.
                    call.respond(jsonObject.toString())
                } else {
                    // The status must be set before respond, since respond sends the body with
                    // whatever status is current.
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond("{\"message\": \"The server $serverName does not exist!\"}")
                }
            } else {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("{\"message\": \"The Server Manager module is not enabled!\"}")
            }
        }
    }
}
