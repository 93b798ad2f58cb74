/*
 * Registers SimpleChat as a Bukkit/Spigot extension and forwards enable, disable and config-reload
 * calls to one SimpleChat instance. That instance also calls back through the Platform methods
 * here to build item components and to send messages through the NetworkManager audience provider.
 * On Bukkit builds the mention and move listener comes from PlayerMoveListener, and no modern chat
 * listener is supplied.
 */
package nl.rensavik.networkmanager.extensions.simplechat

import nl.rensavik.networkmanager.api.extensions.NMExtension
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.PlatformType
import nl.rensavik.networkmanager.extensions.simplechat.listeners.PlayerMoveListener
import nl.rensavik.networkmanager.shaded.kyori.adventure.text.Component
import nl.rensavik.networkmanager.spigot.NetworkManager
import nl.rensavik.networkmanager.spigot.utils.PaperChatUtils
import org.bukkit.event.Listener

class SpigotPlatform : NMExtension(), Platform {
    /**
     * Built when the extension object is constructed, before onEnable, and given this object as
     * its Platform.
     */
    private val simpleChat = SimpleChat(this)

    override fun getNetworkManager(): NetworkManager {
        // Narrows the base manager to the Spigot NetworkManager so that audienceProvider can be
        // reached.
        return super.getNetworkManager() as NetworkManager
    }

    override fun onEnable() {
        // When the platform type is not BUKKIT, only the error is logged and SimpleChat.enable is
        // never called.
        if (getNetworkManager().platformType != PlatformType.BUKKIT) {
            logger.severe("Hey, this NetworkManager extension is for Bukkit/Spigot only!")
            return
        }

        simpleChat.enable()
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
        getNetworkManager().audienceProvider.console().sendMessage(component)
    }

    override fun sendPlayerMessage(player: org.bukkit.entity.Player, component: Component) {
        getNetworkManager().audienceProvider.player(player).sendMessage(component)
    }

    override val isPaper: Boolean
        get() = true
    override val playerMoveListener: Listener = PlayerMoveListener(this)
    override val modernChatListener: Listener? = null
}
