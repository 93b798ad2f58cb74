package nl.rensavik.networkmanager.extensions.simplechat

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

import nl.rensavik.networkmanager.extensions.simplechat.commands.GlobalChatToggleCommand
import nl.rensavik.networkmanager.extensions.simplechat.data.Settings
import nl.rensavik.networkmanager.extensions.simplechat.listeners.ChatListener
import nl.rensavik.networkmanager.extensions.simplechat.listeners.ConnectionListener
import nl.rensavik.networkmanager.extensions.simplechat.listeners.PremiumVanishListener
import nl.rensavik.networkmanager.extensions.simplechat.messaging.GlobalChatMessageHandler
import nl.rensavik.networkmanager.extensions.simplechat.utils.TextUtils
import nl.rensavik.networkmanager.spigot.NetworkManager

import org.bukkit.event.EventHandler
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent

/**
 * The SimpleChat logic both server builds share. It is created while the platform's fields are
 * initialised, so it reads nothing of the platform until [enable].
 */
class SimpleChat(val platform: Platform) : Listener {
    /**
     * settings.yml in the data folder; loaded by [enable].
     */
    lateinit var settings: Settings
        private set
    val textUtils = TextUtils(this)

    /**
     * Players who turned global chat off: their chat stays on this server.
     */
    val localChatPlayers: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    val networkManager: NetworkManager
        get() = platform.networkManager
    val logger: Logger
        get() = platform.logger
    val dataFolder: File
        get() = platform.dataFolder

    /**
     * The listeners [enable] registered, which [disable] takes back.
     */
    private val listeners = mutableListOf<Listener>()
    private val globalChatMessageHandler = GlobalChatMessageHandler(this)

    /**
     * Loads the settings and registers what they switch on: the chat listener (Paper's chat
     * event unless forceUseAsyncPlayerChatEvent), the move check, the mention completions, and
     * with global chat the messaging handler and the toggle command.
     */
    fun enable() {
        settings = Settings(this)

        val modernChatListener = platform.getModernChatListener()
        listeners.add(if (platform.isPaper() && !settings.forceUseAsyncPlayerChatEvent && modernChatListener != null) modernChatListener else ChatListener(this))
        if (settings.chatBlockUntilMoved) listeners.add(platform.getPlayerMoveListener())
        if (settings.playerMentionEnabled) {
            listeners.add(ConnectionListener())
            if (networkManager.isPluginEnabled("PremiumVanish")) listeners.add(PremiumVanishListener())
        }
        if (settings.globalChatEnabled) {
            listeners.add(this)
            if (networkManager.messagingServiceManager.hasService()) {
                networkManager.messagingServiceManager.registerHandler(globalChatMessageHandler)
            }
            GlobalChatToggleCommand(this).registerCommands(networkManager.cloudCommandManager.commandManager, GLOBAL_CHAT_COMMAND, *GLOBAL_CHAT_ALIASES)
        }
        networkManager.registerListeners(*listeners.toTypedArray())
    }

    /**
     * Takes back what [enable] registered: the listeners, the messaging handler and the toggle
     * command, as the extension's classes go with its unload.
     */
    fun disable() {
        listeners.forEach(HandlerList::unregisterAll)
        listeners.clear()
        if (networkManager.messagingServiceManager.hasService()) {
            networkManager.messagingServiceManager.unregisterHandler(globalChatMessageHandler)
        }
        networkManager.cloudCommandManager.commandManager.deleteRootCommand(GLOBAL_CHAT_COMMAND)
    }

    fun reloadConfigs() {
        settings.reload()
    }

    /**
     * With global-chat.enable-on-join a player's global chat is switched on again at every join;
     * otherwise the choice lasts while this server runs.
     */
    @EventHandler
    fun onPlayerJoin(event: PlayerJoinEvent) {
        if (settings.globalChatEnableOnJoin) localChatPlayers.remove(event.player.uniqueId)
    }

    companion object {
        /**
         * The toggle command: `/globalchat` (alias `/gc`).
         */
        const val GLOBAL_CHAT_COMMAND = "globalchat"
        val GLOBAL_CHAT_ALIASES = arrayOf("gc")
    }
}
