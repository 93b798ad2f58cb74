package nl.rensavik.networkmanager.api

import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.logging.Logger
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.logger.slf4j.ComponentLogger
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import nl.rensavik.networkmanager.api.cache.CacheManager
import nl.rensavik.networkmanager.api.event.EventBus
import nl.rensavik.networkmanager.api.extensions.ExtensionManager
import nl.rensavik.networkmanager.api.hooks.PluginHookManager
import nl.rensavik.networkmanager.api.manager.NMCloudCommandManager
import nl.rensavik.networkmanager.api.manager.chat.ChatManager
import nl.rensavik.networkmanager.api.manager.party.PartyManager
import nl.rensavik.networkmanager.api.manager.placeholder.PlaceholderManager
import nl.rensavik.networkmanager.api.models.languages.Language
import nl.rensavik.networkmanager.api.models.message.TranslatableMessage
import nl.rensavik.networkmanager.api.models.permissions.PermissionManager
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.models.sender.Sender
import nl.rensavik.networkmanager.api.storage.Storage
import nl.rensavik.networkmanager.api.utils.IUniversalUtils
import nl.rensavik.networkmanager.api.utils.PlatformType

/**
 * The NetworkManager API, as returned by NetworkManagerProvider.get() and handed to extensions.
 */
interface NetworkManagerPlugin {
    /**
     * The plugin version, e.g. "2.6.2".
     */
    val version: String
    val platformType: PlatformType
    /**
     * The name this server or proxy goes by on the network.
     */
    val serverName: String
    val dataFolder: File
    val logger: Logger
    val componentLogger: ComponentLogger
    val configSettings: ConfigSettings

    val scheduler: Scheduler
    val eventBus: EventBus
    val storage: Storage
    val cacheManager: CacheManager
    val permissionManager: PermissionManager
    val chatManager: ChatManager
    val placeholderManager: PlaceholderManager
    val partyManager: PartyManager
    val pluginHookManager: PluginHookManager
    val extensionManager: ExtensionManager
    val cloudCommandManager: NMCloudCommandManager
    val universalUtils: IUniversalUtils

    /**
     * Whether the plugin is hooked into RedisBungee, which makes player lookups network-wide.
     */
    val isRedisBungee: Boolean
    val console: Sender

    /**
     * Names of the players online here, keyed by UUID.
     */
    val onlinePlayers: Map<UUID, String>
    val onlinePlayersCount: Int
    val allServerNames: Set<String>

    /**
     * Names of the players on the server, keyed by UUID; empty for an unknown server.
     */
    fun getPlayersOnServer(serverName: String): Map<UUID, String>
    fun doesServerExist(serverName: String): Boolean

    /**
     * Whether another plugin with that name is enabled on this host.
     */
    fun isPluginEnabled(pluginName: String): Boolean

    fun getPlayer(uuid: UUID): Player?
    fun isPlayerOnline(name: String?): Boolean
    /**
     * With redisBungee set and RedisBungee hooked, the whole network is asked.
     */
    fun isPlayerOnline(uuid: UUID?, redisBungee: Boolean): Boolean

    /**
     * A file packed in the plugin jar, or null when there is none.
     */
    fun getResource(name: String): InputStream?

    /**
     * Logged only while debugging is on in the settings.
     */
    fun debug(message: Any?)

    /**
     * The supplier runs only while debugging is on.
     */
    fun debug(message: () -> Any?)

    /**
     * The message in the default language.
     */
    fun getMessage(message: TranslatableMessage): String
    fun getMessage(sender: Sender, message: TranslatableMessage): String
    fun getMessage(language: Language, message: TranslatableMessage): String
    fun getMessage(languageId: Int, message: TranslatableMessage): String
    /**
     * The language's message for a raw message key.
     */
    fun getMessage(language: Language, key: String): String

    fun getMessageComponent(language: Language, message: TranslatableMessage): Component
    fun getMessageComponent(sender: Sender, message: TranslatableMessage): Component
    fun getMessageComponent(sender: Sender, message: TranslatableMessage, replacements: Map<String, *>): Component
    fun getMessageComponent(sender: Sender, message: TranslatableMessage, tagResolver: TagResolver): Component
    /**
     * The message in the language, with the placeholders of sender.
     */
    fun getMessageComponent(sender: Sender, language: Language, message: TranslatableMessage): Component
    fun getMessageComponent(sender: Sender, language: Language, message: TranslatableMessage, replacements: Map<String, *>): Component
}
