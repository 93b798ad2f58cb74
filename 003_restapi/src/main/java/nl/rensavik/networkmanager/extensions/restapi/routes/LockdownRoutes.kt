/*
 * Serves the lockdown entries held in the cached ADDITIONS module over HTTP. The bare path returns
 * the whole lockdown collection, and the per-server path returns one server's reason or a 404
 * message.
 */
package nl.rensavik.networkmanager.extensions.restapi.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedAdditions
import nl.rensavik.networkmanager.extensions.restapi.RestAPI

fun Route.lockdown(restAPI: RestAPI) {
    route("lockdown") {
        get {
            // The module is fetched on every request, so each response reflects the cache's
            // current contents.
            val cachedAdditions = restAPI.networkManager.cacheManager.getModule(ModuleName.ADDITIONS) as CachedAdditions
            call.respond(cachedAdditions.lockdown)
        }

        get("/{server}") {
            val cachedAdditions = restAPI.networkManager.cacheManager.getModule(ModuleName.ADDITIONS) as CachedAdditions

            val server = call.parameters["server"] ?: return@get

            val lockdown = cachedAdditions.lockdown[server]
            // A missing key means the server has no lockdown. The status is set before responding
            // so the message body goes out with 404.
            if (lockdown == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond("{\"message\": \"Server is not in lockdown.\"}")
            } else {
                call.respond("{\"reason\": \"" + lockdown + "\"}")
            }
        }
    }
}
