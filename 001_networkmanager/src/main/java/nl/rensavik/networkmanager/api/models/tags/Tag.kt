package nl.rensavik.networkmanager.api.models.tags

import nl.rensavik.networkmanager.api.models.player.Player

/**
 * A chat tag players can pick. The server is a server name, empty or "all" for every server.
 */
interface Tag {
    val id: Int
    val name: String
    /**
     * The tag text as shown in chat.
     */
    val tag: String
    var description: String
    val server: String

    /**
     * Whether the player is forced to wear this tag on its server.
     */
    fun hasForceTagPermission(player: Player): Boolean
}
