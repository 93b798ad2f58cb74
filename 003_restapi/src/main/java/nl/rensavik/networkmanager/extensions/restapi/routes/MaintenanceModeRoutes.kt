/*
 * Serves GET maintenanceMode by reading the maintenance-enabled boolean from the cached values and
 * returning it as a small JSON-shaped string.
 */
package nl.rensavik.networkmanager.extensions.restapi.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.api.values.Value
import nl.rensavik.networkmanager.extensions.restapi.RestAPI

fun Route.maintenanceMode(restAPI: RestAPI) {
    route("maintenanceMode") {
        get {
            val state = restAPI.networkManager.cacheManager.cachedValues.getBoolean(Setting.MAINTENANCE_ENABLED as Value)

            call.response.status(HttpStatusCode.OK)
            // The boolean is concatenated inside quotes, so clients receive "true" or "false" as a
            // string, not a JSON boolean.
            call.respond("{\"enabled\": \"" + state + "\"}")
        }
    }
}
