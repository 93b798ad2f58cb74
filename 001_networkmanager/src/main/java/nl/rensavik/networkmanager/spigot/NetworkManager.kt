package nl.rensavik.networkmanager.spigot

import java.io.File
import java.sql.SQLException
import java.util.UUID
import nl.rensavik.networkmanager.api.hooks.PluginHookManager
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.utils.commands.NMBukkitCommand
import nl.rensavik.networkmanager.api.utils.commands.NMCommand
import nl.rensavik.networkmanager.api.utils.formatColorCodes
import nl.rensavik.networkmanager.common.manager.party.NMPartyManagerBase
import nl.rensavik.networkmanager.common.messaging.handlers.PlaySoundMessageHandler
import nl.rensavik.networkmanager.common.placeholders.ParseOtherPlaceholders
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.common.utils.APIRegistrationUtil
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.pagination.InventoryManager
import nl.rensavik.networkmanager.spigot.hooks.NMPluginHookManager
import nl.rensavik.networkmanager.spigot.listeners.PlayerListener
import nl.rensavik.networkmanager.spigot.manager.SpigotCloudCommandManager
import nl.rensavik.networkmanager.spigot.manager.cache.NMCacheManager
import nl.rensavik.networkmanager.spigot.messaging.PluginMessaging
import nl.rensavik.networkmanager.spigot.models.permissions.NMPermissionManager
import nl.rensavik.networkmanager.spigot.placeholders.NMSpigotPlaceholders
import nl.rensavik.networkmanager.spigot.utils.AudienceProvider
import nl.rensavik.networkmanager.spigot.utils.SpigotUniversalUtils
import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.event.Listener
import org.bukkit.plugin.Plugin

/**
 * The plugin on a Bukkit/Paper server, registered there as "NetworkManager". The server creates
 * it with its data folder, calls onLoad, then onEnable and, when it stops, onDisable. It shares
 * the proxy's database (the settings in config.yml), whose tables the proxy sets up.
 */
class NetworkManager(dataFolder: File) : NetworkManagerPluginBase(), Plugin {
    override val bootstrap = SpigotBootstrap(this, dataFolder.toPath())

    override val cacheManager = NMCacheManager(this)
    override lateinit var permissionManager: NMPermissionManager
    override val partyManager: NMPartyManagerBase = object : NMPartyManagerBase(this) {
        /**
         * Parties live on the proxy; a server keeps none of its own.
         */
        override fun init() {}
    }
    override lateinit var pluginHookManager: PluginHookManager
    override val cloudCommandManager = SpigotCloudCommandManager(this)
    override val universalUtils = SpigotUniversalUtils(this)
    override var isRedisBungee: Boolean = false
    override val pluginMessagingService = PluginMessaging(this)

    /**
     * Hands out the Adventure audiences of the console and of players.
     */
    val audienceProvider = AudienceProvider()

    /**
     * Set once the database is connected, so onDisable only closes what onEnable opened.
     */
    private var databaseLoaded = false

    override fun getName(): String = "NetworkManager"

    override fun onLoad() {
        // Set first so code reached from loadSettings() and initUtils() can use INSTANCE.
        INSTANCE = this

        loadSettings()

        initUtils()
    }

    override fun onEnable() {
        // Without the database nothing below is set up.
        if (!loadDatabase()) return
        databaseLoaded = true
        componentLogger.info(parse("<red>| <green>Successfully connected with MySQL! Continue loading..."))

        // Menus of the plugin and its extensions are built for the bootstrap.
        bootstrap.inventoryManager = InventoryManager(bootstrap)

        initMessagingServiceManager()
        placeholderManager.registerPlaceholder(NMSpigotPlaceholders(this))
        placeholderManager.registerPlaceholder(ParseOtherPlaceholders(this))

        cacheManager.init()

        initPluginHookManager()

        cloudCommandManager.initialize()

        componentLogger.info(parse("<red>| <gray>Starting <red>NetworkManager"))
        extensionManager.load()

        registerListeners(PlayerListener(this))

        APIRegistrationUtil.registerProvider(this)

        cloudCommandManager.loadCommands()
    }

    override fun onDisable() {
        bootstrap.scheduler.cancelAllTasks()
        if (!databaseLoaded) return

        APIRegistrationUtil.unregisterProvider()

        if (::permissionManager.isInitialized) {
            permissionManager.onDisable()
        }

        extensionManager.disable()

        // Changes made here to loaded players are written before the storage closes.
        try {
            cacheManager.cachedPlayers.reload()
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }

        messagingServiceManager.closeService()

        try {
            storage.close()
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    /**
     * A server knows only itself; the other servers of the network are the proxy's business.
     */
    override val allServerNames: Set<String>
        get() = setOf(serverName)

    override fun getPlayersOnServer(serverName: String): Map<UUID, String> =
        if (serverName == this.serverName) onlinePlayers else emptyMap()

    override fun doesServerExist(serverName: String): Boolean = serverName == this.serverName

    /**
     * Commands of other kinds than NMBukkitCommand are ignored.
     */
    override fun registerCommand(nmCommand: NMCommand) {
        if (nmCommand is NMBukkitCommand) {
            Bukkit.getServer().commandMap.register(getName().lowercase(), BukkitCommand(nmCommand))
        }
    }

    override fun unregisterCommand(nmCommand: NMCommand) {
        Bukkit.getServer().commandMap.knownCommands.values.removeIf { it is BukkitCommand && it.nmCommand === nmCommand }
    }

    override fun registerListeners(vararg listeners: Any) {
        for (listener in listeners) {
            registerListener(listener)
        }
    }

    override fun registerListener(listeners: Any) {
        Bukkit.getPluginManager().registerEvents(listeners as Listener, this)
    }

    override fun executeConsoleCommand(command: String?) {
        if (command == null) return
        Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), command)
    }

    /**
     * The folder the server keeps its plugins in, which holds this plugin's data folder.
     */
    override fun getPluginsFolder(): File = dataFolder.absoluteFile.parentFile

    /**
     * Translates the '&' colour codes.
     */
    @Deprecated(message = "Use Components instead of Strings.")
    override fun format(s: String?): String? = s?.formatColorCodes()

    private fun initMessagingServiceManager() {
        messagingServiceManager.init()
        messagingServiceManager.registerHandlers(PlaySoundMessageHandler(this))
    }

    private fun initPluginHookManager() {
        pluginHookManager = NMPluginHookManager(this)
        try {
            pluginHookManager.init()
        } catch (ex: NoClassDefFoundError) {
            // ignored
        }
    }

    /**
     * The server side of an NMBukkitCommand, which checks the sender and permissions itself.
     */
    private class BukkitCommand(val nmCommand: NMBukkitCommand) : Command(nmCommand.commandName, nmCommand.commandAliases) {
        override fun execute(sender: CommandSender, commandLabel: String, args: Array<String>): Boolean =
            nmCommand.execute(sender, commandLabel, args)

        override fun tabComplete(sender: CommandSender, alias: String, args: Array<String>): List<String> =
            nmCommand.tabComplete(sender, alias, args)
    }

    companion object {
        lateinit var INSTANCE: NetworkManager
    }
}
