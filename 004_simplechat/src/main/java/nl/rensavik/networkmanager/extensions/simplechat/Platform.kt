package nl.rensavik.networkmanager.extensions.simplechat

import java.io.File
import java.io.InputStream
import java.util.logging.Logger

import net.kyori.adventure.text.Component

import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.spigot.NetworkManager

import org.bukkit.event.Listener

/**
 * What the shared SimpleChat code needs from the server build it runs in. The extension's main
 * class implements it; its NMExtension base supplies networkManager, logger, dataFolder and
 * getResource.
 */
interface Platform {
    val networkManager: NetworkManager
    val logger: Logger
    val dataFolder: File

    /**
     * A file bundled in the extension jar, or null.
     */
    fun getResource(filename: String?): InputStream?

    /**
     * The item the player holds, as chat shows it for the item keywords.
     */
    fun createItemComponent(player: Player): Component

    fun sendConsoleMessage(component: Component)

    fun sendPlayerMessage(player: org.bukkit.entity.Player, component: Component)

    /**
     * True where Paper's chat event exists, so the modern chat listener can be used.
     */
    fun isPaper(): Boolean

    fun getPlayerMoveListener(): Listener

    /**
     * The listener on Paper's chat event; null where there is none.
     */
    fun getModernChatListener(): Listener?
}
