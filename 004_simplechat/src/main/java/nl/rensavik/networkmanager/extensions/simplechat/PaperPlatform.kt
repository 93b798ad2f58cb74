/*
 * Serves as the Paper side of SimpleChat. It passes the extension lifecycle (enable, disable,
 * config reload) on to a SimpleChat built with this object as its Platform, and supplies the Paper
 * pieces SimpleChat calls back for: item components, console and player message delivery, and the
 * two listeners. Each listener is created once, when the object is built, and every getter call
 * returns that same instance.
 */
package nl.rensavik.networkmanager.extensions.simplechat

import net.kyori.adventure.text.Component

import nl.rensavik.networkmanager.api.extensions.NMExtension
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.PlatformType
import nl.rensavik.networkmanager.extensions.simplechat.listeners.ModernChatListener
import nl.rensavik.networkmanager.extensions.simplechat.listeners.PlayerMoveListener
import nl.rensavik.networkmanager.spigot.NetworkManager
import nl.rensavik.networkmanager.spigot.utils.PaperChatUtils

import org.bukkit.Bukkit
import org.bukkit.event.Listener

class PaperPlatform : NMExtension(), Platform {

    private val paperEnabled = true

    /**
     * SimpleChat gets this instance as its Platform, and it must be initialised before
     * modernChatListener below, which is constructed from it.
     */
    private val simpleChat = SimpleChat(this)

    override fun onEnable() {
        // SimpleChat is enabled only on BUKKIT or PAPER platform types; on any other type it only
        // logs the error and never enables.
        if (networkManager.platformType == PlatformType.BUKKIT || networkManager.platformType == PlatformType.PAPER) {
            simpleChat.enable()
        } else {
            logger.severe("Hey, this NetworkManager extension is for Paper only!")
        }
    }

    override fun onDisable() {
        simpleChat.disable()
    }

    override fun onConfigsReload() {
        simpleChat.reloadConfigs()
    }

    override fun createItemComponent(player: Player): Component {
        return PaperChatUtils.createComponent(player)
    }

    override fun sendConsoleMessage(component: Component) {
        Bukkit.getConsoleSender().sendMessage(component)
    }

    override fun sendPlayerMessage(player: org.bukkit.entity.Player, component: Component) {
        player.sendMessage(component)
    }

    private val playerMoveListener = PlayerMoveListener(this)
    override fun getPlayerMoveListener(): Listener {
        return playerMoveListener
    }

    /**
     * This relies on simpleChat being declared earlier in the class, so it is already set when
     * this initialiser runs.
     */
    private val modernChatListener = ModernChatListener(simpleChat)
    override fun getModernChatListener(): Listener {
        return modernChatListener
    }

    /**
     * This always returns true, since paperEnabled is a constant val.
     */
    override fun isPaper(): Boolean {
        return paperEnabled
    }

    /**
     * The cast throws ClassCastException if the underlying manager is not the Spigot
     * NetworkManager.
     */
    override val networkManager: NetworkManager get() {
        return super.networkManager as NetworkManager
    }
}
