package nl.rensavik.networkmanager.spigot

import java.nio.file.Path
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import java.util.logging.Logger
import nl.rensavik.networkmanager.api.utils.PlatformType
import nl.rensavik.networkmanager.common.plugin.Bootstrap
import nl.rensavik.networkmanager.shaded.ryseinventory.plugin.pagination.InventoryManager
import nl.rensavik.networkmanager.spigot.utils.SpigotScheduler
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

/**
 * What the server knows for the plugin: its players, other plugins and the data folder. It is
 * also the Bukkit plugin handle that menus are built for ([inventoryManager]).
 */
class SpigotBootstrap(override val plugin: NetworkManager, dataDirectory: Path) : Bootstrap, Plugin {
    override val dataDirectory: Path = dataDirectory.toAbsolutePath()
    override val scheduler = SpigotScheduler(plugin)
    override val logger: Logger = Logger.getLogger("NetworkManager")

    /**
     * Tracks the menus open for players; created by the plugin on enable.
     */
    lateinit var inventoryManager: InventoryManager

    /**
     * From the plugin jar's Maven metadata; "unknown" when run from class directories.
     */
    override val version: String by lazy {
        javaClass.getResourceAsStream("/META-INF/maven/nl.rensavik.networkmanager/networkmanager/pom.properties")?.use {
            Properties().apply { load(it) }.getProperty("version")
        } ?: "unknown"
    }

    /**
     * This server's name in the network, from the setting server-name in config.yml.
     */
    override val serverName: String
        get() = plugin.configSettings.serverName

    /**
     * Built once: the server name followed by a random number plus the start time.
     */
    override val serverId: String by lazy {
        serverName + (ThreadLocalRandom.current().nextInt(5000) + System.currentTimeMillis())
    }

    override val maxPlayers: Int
        get() = Bukkit.getServer().maxPlayers

    /**
     * PAPER when the server offers Paper's API, otherwise BUKKIT.
     */
    override val platformType: PlatformType by lazy {
        try {
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent")
            PlatformType.PAPER
        } catch (ex: ClassNotFoundException) {
            PlatformType.BUKKIT
        }
    }

    override val platformName: String
        get() = Bukkit.getServer().name
    override val platformVersion: String
        get() = Bukkit.getServer().version

    override val onlinePlayersCount: Int
        get() = Bukkit.getOnlinePlayers().size

    override val onlinePlayers: Map<UUID, String>
        get() = Bukkit.getOnlinePlayers().associate { it.uniqueId to it.name }

    override fun getOnlinePlayersOnServerCount(serverName: String): Int =
        if (serverName == this.serverName) onlinePlayersCount else 0

    /**
     * A server has no RedisBungee: only this server is asked.
     */
    override fun isPlayerOnline(uuid: UUID?, tryRedisBungee: Boolean): Boolean = isPlayerOnline(uuid)

    override fun isPlayerOnline(uuid: UUID?): Boolean = uuid != null && Bukkit.getPlayer(uuid) != null

    override fun isPlayerOnline(name: String?): Boolean = getPlayerUUID(name) != null

    override fun getPlayerUUID(name: String?): UUID? =
        Bukkit.getOnlinePlayers().firstOrNull { it.name.equals(name, true) }?.uniqueId

    override fun getPlayerName(uuid: UUID): String? = Bukkit.getPlayer(uuid)?.name

    override fun getPlayerPing(uuid: UUID): Int = Bukkit.getPlayer(uuid)?.ping ?: 0

    override fun isPluginLoaded(pluginName: String): Boolean = Bukkit.getPluginManager().getPlugin(pluginName) != null

    override fun isPluginEnabled(pluginName: String): Boolean = Bukkit.getPluginManager().isPluginEnabled(pluginName)

    override fun getPlugin(pluginName: String): Plugin? = Bukkit.getPluginManager().getPlugin(pluginName)

    override fun getName(): String = plugin.getName()
}
