package nl.rensavik.networkmanager.api.models.servers

import net.kyori.adventure.text.Component

/**
 * A backend server's answer to a status ping. Players is null when the server leaves the player
 * counts out.
 */
class NMServerPing(val version: Version, val players: Players?, val description: Component) {
    class Version(val protocol: Int, val name: String)

    class Players(val online: Int, val max: Int)
}
