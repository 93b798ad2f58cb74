/*
 * Adds GET /test, which answers with a fixed text to show that routing responds.
 */
package nl.rensavik.networkmanager.extensions.restapi.routes

import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

fun Routing.test() {
    get("/test") {
        call.respond("It works!")
    }
}
