/*
 * Exposes a GET route that looks up a player by UUID and answers with a JSON object of profile
 * fields, login timestamps, tag and permission groups. The handler either finds a player and
 * returns early with the full object, or falls through to a 404 reply that echoes the raw
 * requested value.
 */
package nl.rensavik.networkmanager.extensions.restapi.routes

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import java.util.UUID
import nl.rensavik.networkmanager.api.utils.PermissionPluginUtils
import nl.rensavik.networkmanager.extensions.restapi.RestAPI

fun Route.playerData(restAPI: RestAPI) {
    route("player") {
        get("/{uuid}") {
            val uuidStr = call.parameters["uuid"]
            // A missing or malformed value yields no UUID, so the not-found reply below
            // covers it as well as well-formed UUIDs with no known player.
            val uuid = runCatching { UUID.fromString(uuidStr) }.getOrNull()
            val player = uuid?.let { restAPI.networkManager.getPlayer(it) }
            if (player != null) {
                val jsonObject = JsonObject()
                jsonObject.addProperty("name", player.name)
                jsonObject.addProperty("uuid", player.uuid.toString())
                jsonObject.addProperty("server", player.server)
                // The version is sent as its name rather than the numeric protocol value.
                jsonObject.addProperty("version", player.protocolVersion.versionName)
                jsonObject.addProperty("nickname", player.nickName)
                jsonObject.addProperty("language", player.language.name)
                jsonObject.addProperty("playtime", player.playtime)
                jsonObject.addProperty("firstlogin", player.firstlogin)
                jsonObject.addProperty("lastlogin", player.lastlogin)
                jsonObject.addProperty("lastlogout", player.lastlogout)
                jsonObject.addProperty("vanished", player.vanished)
                // A player without a tag gets an empty string, so the key is always present.
                jsonObject.addProperty("tag", player.tag?.tag.orEmpty())
                val groupNames = JsonArray()
                PermissionPluginUtils.getGroupsName(player).forEach { groupNames.add(it) }
                jsonObject.add("groups", groupNames)
                call.respond(jsonObject.toString())
                // Without this return the 404 reply below would also be sent after the player
                // object.
                return@get
            }
            // The status must be set before respond, which sends it with the body.
            call.response.status(HttpStatusCode.NotFound)
            // When the parameter is missing, the string template writes "null" in the message.
            call.respond("{\"message\": \"Could not find player by uuid: $uuidStr\"}")
        }
    }
}
