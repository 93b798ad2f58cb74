/*
 * Registers two GET routes under "discordbot" that translate between Discord user IDs and player
 * UUIDs through the Discord bot's user manager on the RestAPI. Each answers with a JSON string
 * built by hand, and a failed lookup answers with status 404.
 */
package nl.rensavik.networkmanager.extensions.restapi.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import nl.rensavik.networkmanager.extensions.restapi.RestAPI
import java.util.UUID

fun Route.discordBot(restAPI: RestAPI) {
    route("discordbot") {
        get("/playerUuid/{id}") {
            val idStr = call.parameters["id"]
            // A missing or empty path id ends the handler without writing any response.
            if (idStr.isNullOrEmpty()) return@get

            // The safe calls make a missing bot, a missing user manager and an unknown id all give
            // null, so each case gets the same 404.
            val uuidStr = restAPI.discordBot?.discordUserManager?.getUuidByDiscordId(idStr)
            if (uuidStr == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond("""{"message": "Could not find uuid by discord user id: $idStr"}""")
                return@get
            }

            call.respond("""{"uuid": "$uuidStr"}""")
        }
        get("/discordUserId/{uuid}") {
            val uuidStr = call.parameters["uuid"]
            if (uuidStr.isNullOrEmpty()) return@get

            // A string that UUID.fromString rejects, such as "abc", gets 404 with the exception's
            // message instead of going on to a lookup.
            val uuid = try {
                UUID.fromString(uuidStr)
            } catch (ex: IllegalArgumentException) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond("""{"message": "${ex.localizedMessage}"}""")
                return@get
            }

            // As with the other route, a missing bot or user manager also gives null here.
            val idStr = restAPI.discordBot?.discordUserManager?.getDiscordIdByUuid(uuid)
            if (idStr == null) {
                call.response.status(HttpStatusCode.NotFound)
                call.respond("""{"message": "Could not find discord user id by uuid: $uuidStr"}""")
                return@get
            }

            call.respond("""{"user_id": "$idStr"}""")
        }
    }
}
