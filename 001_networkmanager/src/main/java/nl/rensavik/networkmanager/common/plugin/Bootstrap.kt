package nl.rensavik.networkmanager.common.plugin

import java.nio.file.Path
import java.util.UUID
import java.util.logging.Logger

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.utils.PlatformType
import nl.rensavik.networkmanager.common.utils.SchedulerBase

/**
 * The platform entry point (the class the host loads), which creates the plugin and answers what
 * only the host knows: players, servers, other plugins and the data directory.
 */
interface Bootstrap {
    /**
     * Null until the platform has created the plugin.
     */
    val plugin: NetworkManagerPlugin?
    val dataDirectory: Path
    val scheduler: SchedulerBase
    val logger: Logger

    /**
     * Version of the plugin itself.
     */
    val version: String

    /**
     * The name this proxy or server goes by on the network.
     */
    val serverName: String

    /**
     * Unique per start, so messages can tell this instance apart from others with the same name.
     */
    val serverId: String
    val maxPlayers: Int
    val platformType: PlatformType
    val platformName: String
    val platformVersion: String

    val onlinePlayersCount: Int

    /**
     * Names of the players on this host, keyed by UUID.
     */
    val onlinePlayers: Map<UUID, String>

    /**
     * Zero for an unknown server.
     */
    fun getOnlinePlayersOnServerCount(serverName: String): Int

    /**
     * With tryRedisBungee set and RedisBungee enabled, the whole network is asked.
     */
    fun isPlayerOnline(uuid: UUID?, tryRedisBungee: Boolean): Boolean
    fun isPlayerOnline(uuid: UUID?): Boolean
    fun isPlayerOnline(name: String?): Boolean

    /**
     * Null when no player with this name is online here.
     */
    fun getPlayerUUID(name: String?): UUID?

    /**
     * Null when the player is not online here.
     */
    fun getPlayerName(uuid: UUID): String?

    /**
     * Zero when the player is not online here.
     */
    fun getPlayerPing(uuid: UUID): Int

    fun isPluginLoaded(pluginName: String): Boolean
    fun isPluginEnabled(pluginName: String): Boolean

    /**
     * The host's handle of another plugin, or null when it is not loaded.
     */
    fun getPlugin(pluginName: String): Any?
}
