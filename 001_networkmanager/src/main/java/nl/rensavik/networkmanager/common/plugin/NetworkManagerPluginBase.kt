package nl.rensavik.networkmanager.common.plugin

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.logger.slf4j.ComponentLogger
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.exceptions.LanguageMessageNotFoundException
import nl.rensavik.networkmanager.api.exceptions.LanguageNotFoundException
import nl.rensavik.networkmanager.api.hooks.PluginHookManager
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.permissions.PermissionManager
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.storage.Storage
import nl.rensavik.networkmanager.api.utils.IUniversalUtils
import nl.rensavik.networkmanager.api.utils.PlatformType
import nl.rensavik.networkmanager.api.utils.Placeholders
import nl.rensavik.networkmanager.api.utils.ServerMode
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.adventure.parsePossibleLegacy
import nl.rensavik.networkmanager.api.utils.commands.NMCommand
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.common.commands.NMCommandManager
import nl.rensavik.networkmanager.common.event.NMEventBus
import nl.rensavik.networkmanager.common.manager.AbstractCacheManager
import nl.rensavik.networkmanager.common.manager.AbstractNMCloudCommandManager
import nl.rensavik.networkmanager.common.manager.NMExtensionManager
import nl.rensavik.networkmanager.common.manager.chat.NMChatManager
import nl.rensavik.networkmanager.common.manager.party.NMPartyManagerBase
import nl.rensavik.networkmanager.common.manager.placeholder.NMPlaceholderManager
import nl.rensavik.networkmanager.common.messaging.MessagingServiceManager
import nl.rensavik.networkmanager.common.messaging.pluginmessaging.IPluginMessagingService
import nl.rensavik.networkmanager.common.permissions.verbose.VerboseHandler
import nl.rensavik.networkmanager.common.storage.StorageFactory
import nl.rensavik.networkmanager.common.storage.sql.SQLStorageManager
import nl.rensavik.networkmanager.common.utils.SchedulerBase

/**
 * The part of the plugin every platform shares. The platform class supplies the bootstrap and the
 * platform managers (abstract members) and calls, in this order: loadSettings() and initUtils()
 * on load, then loadDatabase() on enable before anything that needs storage.
 *
 * The bootstrap is a constructor property of the platform class, so it is not set yet while this
 * class is constructed: everything derived from it is read through getters or created lazily.
 */
abstract class NetworkManagerPluginBase : NetworkManagerPlugin {
    abstract val bootstrap: Bootstrap

    override val version: String
        get() = bootstrap.version
    override val platformType: PlatformType
        get() = bootstrap.platformType
    override val serverName: String
        get() = bootstrap.serverName
    override val dataFolder: File
        get() = bootstrap.dataDirectory.toFile()
    override val logger: Logger
        get() = bootstrap.logger
    override val componentLogger: ComponentLogger = ComponentLogger.logger("NetworkManager")
    override val scheduler: SchedulerBase
        get() = bootstrap.scheduler

    /**
     * Created by loadSettings(); until then every value is the default of the packed settings file.
     */
    override val configSettings: NMConfigSettings by lazy {
        NMConfigSettings(File(dataFolder, SETTINGS_FILE)) {
            getResource(SETTINGS_FILE) ?: error("The default $SETTINGS_FILE is missing from the plugin jar")
        }
    }
    val serverMode: ServerMode
        get() = configSettings.serverMode

    override val eventBus = NMEventBus()

    /**
     * Set by loadDatabase().
     */
    final override lateinit var storage: Storage
        private set

    abstract override val cacheManager: AbstractCacheManager
    abstract override val permissionManager: PermissionManager
    abstract override val partyManager: NMPartyManagerBase
    abstract override val pluginHookManager: PluginHookManager
    abstract override val cloudCommandManager: AbstractNMCloudCommandManager
    abstract override val universalUtils: IUniversalUtils
    abstract override var isRedisBungee: Boolean

    /**
     * The plugin-message channel to the backend servers; null on platforms without one.
     */
    abstract val pluginMessagingService: IPluginMessagingService?

    override val chatManager: NMChatManager by lazy { NMChatManager(this) }
    override val placeholderManager = NMPlaceholderManager()
    override val extensionManager: NMExtensionManager by lazy { NMExtensionManager(this) }
    val messagingServiceManager: MessagingServiceManager by lazy { MessagingServiceManager(this) }

    /**
     * The registry of the platform commands (NMCommand), next to the Cloud commands.
     */
    val commandManager: NMCommandManager by lazy { NMCommandManager(this) }

    /**
     * Created on first use; it subscribes to the event bus then.
     */
    val verboseHandler: VerboseHandler by lazy { VerboseHandler(this) }

    override val console: Sender
        get() = cacheManager.cachedPlayers.console
    override val onlinePlayers: Map<UUID, String>
        get() = bootstrap.onlinePlayers
    override val onlinePlayersCount: Int
        get() = bootstrap.onlinePlayersCount
    val maxPlayers: Int
        get() = bootstrap.maxPlayers

    abstract override val allServerNames: Set<String>

    abstract override fun getPlayersOnServer(serverName: String): Map<UUID, String>

    abstract override fun doesServerExist(serverName: String): Boolean

    abstract fun registerCommand(nmCommand: NMCommand)

    abstract fun unregisterCommand(nmCommand: NMCommand)

    abstract fun registerListener(listeners: Any)

    abstract fun registerListeners(vararg listeners: Any)

    abstract fun executeConsoleCommand(command: String?)

    abstract fun getPluginsFolder(): File

    @Deprecated(message = "Use Components instead of Strings.")
    abstract fun format(s: String?): String?

    override fun isPluginEnabled(pluginName: String): Boolean = bootstrap.isPluginEnabled(pluginName)

    /**
     * Loads the player from storage when it is not cached yet.
     */
    override fun getPlayer(uuid: UUID): Player? = cacheManager.cachedPlayers.getPlayer(uuid)

    fun getPlayerUUID(name: String?): UUID? = bootstrap.getPlayerUUID(name)

    override fun isPlayerOnline(name: String?): Boolean = bootstrap.isPlayerOnline(name)

    override fun isPlayerOnline(uuid: UUID?, redisBungee: Boolean): Boolean = bootstrap.isPlayerOnline(uuid, redisBungee)

    override fun getResource(name: String): InputStream? = javaClass.classLoader.getResourceAsStream(name)

    /**
     * Writes the default settings file from the jar on first start, then reads it.
     */
    fun loadSettings() {
        val file = File(dataFolder, SETTINGS_FILE)
        if (!file.exists()) {
            Files.createDirectories(dataFolder.toPath())
            val defaults = getResource(SETTINGS_FILE) ?: error("The default $SETTINGS_FILE is missing from the plugin jar")
            defaults.use { Files.copy(it, file.toPath()) }
        }
        configSettings.reload()
    }

    /**
     * Hands this plugin to the static helpers that need it.
     */
    fun initUtils() {
        Placeholders.registerNetworkManager(this)
    }

    /**
     * Connects to the storage from the settings, which applies the schema and the default data.
     * On SQL storage the premium column of nm_players follows the server mode: it exists only in
     * MIXED mode. False (with the cause logged) when the storage could not be set up.
     */
    fun loadDatabase(): Boolean {
        return try {
            storage = StorageFactory(this).getInstance()
            (storage as? SQLStorageManager)?.togglePremiumColumnForPlayers(serverMode == ServerMode.MIXED)
            true
        } catch (ex: Exception) {
            logger.log(Level.SEVERE, "Could not connect to the ${configSettings.storageType} database at ${configSettings.storageHost}:${configSettings.storagePort}.", ex)
            false
        }
    }

    override fun debug(message: Any?) {
        if (!configSettings.debug) return
        componentLogger.info(if (message is Component) message else message.toString().parsePossibleLegacy())
    }

    override fun debug(message: () -> Any?) {
        if (!configSettings.debug) return
        debug(message())
    }

    /**
     * In the default language; falls back to the message's own default text when that language
     * or key is missing.
     */
    override fun getMessage(message: TranslatableMessage): String {
        val language = try {
            cacheManager.cachedLanguages.defaultLanguage
        } catch (ex: LanguageNotFoundException) {
            return message.message
        }
        return getMessage(language, message)
    }

    override fun getMessage(sender: Sender, message: TranslatableMessage): String = getMessage(sender.language, message)

    override fun getMessage(language: Language, message: TranslatableMessage): String {
        return try {
            cacheManager.cachedLanguages.getMessage(language, message.key)
        } catch (ex: LanguageMessageNotFoundException) {
            message.message
        }
    }

    override fun getMessage(languageId: Int, message: TranslatableMessage): String {
        return try {
            cacheManager.cachedLanguages.getMessage(languageId, message.key)
        } catch (ex: LanguageMessageNotFoundException) {
            message.message
        }
    }

    /**
     * A key the language lacks gives the default text of its Message, or the key itself.
     */
    override fun getMessage(language: Language, key: String): String {
        return try {
            cacheManager.cachedLanguages.getMessage(language, key)
        } catch (ex: LanguageMessageNotFoundException) {
            Message.getMessageByKey(key)?.message ?: key
        }
    }

    /**
     * Parsed with the global placeholders only, as there is no sender.
     */
    override fun getMessageComponent(language: Language, message: TranslatableMessage): Component {
        val noSender: Sender? = null
        return getMessage(language, message).parse(noSender)
    }

    override fun getMessageComponent(sender: Sender, message: TranslatableMessage): Component {
        return getMessage(sender, message).parse(sender)
    }

    override fun getMessageComponent(sender: Sender, message: TranslatableMessage, replacements: Map<String, *>): Component {
        return getMessage(sender, message).parse(sender, replacements)
    }

    override fun getMessageComponent(sender: Sender, message: TranslatableMessage, tagResolver: TagResolver): Component {
        return getMessage(sender, message).parse(sender, tagResolver)
    }

    override fun getMessageComponent(sender: Sender, language: Language, message: TranslatableMessage): Component {
        return getMessage(language, message).parse(sender)
    }

    override fun getMessageComponent(sender: Sender, language: Language, message: TranslatableMessage, replacements: Map<String, *>): Component {
        return getMessage(language, message).parse(sender, replacements)
    }

    companion object {
        /**
         * Name of the settings file, in the data folder and as default in the jar.
         */
        const val SETTINGS_FILE = "config.yml"
    }
}
