/*
 * Proxy-side plugin base that adds optional RedisBungee support to the shared plugin base.
 * hookRedisBungee has to run first for the RedisBungee-aware members to give network-wide answers,
 * because it sets isRedisBungee and registers the RedisBungee placeholders. After that,
 * serverName, the online checks and the UUID lookups consult the RedisBungee API first and fall
 * back to the bootstrap or the single-argument overloads. The geo manager and universal utils are
 * each created on first access.
 */
package nl.rensavik.networkmanager.common_proxy.plugin

import com.imaginarycode.minecraft.redisbungee.AbstractRedisBungeeAPI

import java.util.UUID

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase
import nl.rensavik.networkmanager.common_proxy.managers.AbstractProxyCacheManager
import nl.rensavik.networkmanager.common_proxy.managers.GeoManager
import nl.rensavik.networkmanager.common_proxy.placeholders.RedisBungeePlaceholders
import nl.rensavik.networkmanager.common_proxy.utils.UniversalUtils

abstract class NetworkManagerPluginProxyBase : NetworkManagerPluginBase() {
    override val universalUtils by lazy {
        UniversalUtils(this)
    }

    /**
     * Stays false until hookRedisBungee succeeds, and every RedisBungee API call in this class is
     * guarded by it.
     */
    override var isRedisBungee: Boolean = false
    val geoManager by lazy {
        GeoManager(this as NetworkManagerPlugin)
    }

    /**
     * Does nothing unless the bootstrap reports a plugin named "RedisBungee" as enabled.
     */
    protected fun hookRedisBungee() {
        if (bootstrap.isPluginEnabled("RedisBungee")) {
            logger.info("Hooking into RedisBungee...")
            isRedisBungee = true
            placeholderManager.registerPlaceholder(RedisBungeePlaceholders(this))
        }
    }

    /**
     * Fetched from the RedisBungee static accessor on every read rather than being cached.
     */
    val redisBungeeAPI: AbstractRedisBungeeAPI
        get() = AbstractRedisBungeeAPI.getAbstractRedisBungeeAPI()

    abstract override val cacheManager: AbstractProxyCacheManager

    override val serverName: String get() {
        return if (isRedisBungee) {
            redisBungeeAPI.proxyId
        } else platformType.friendlyName
    }

    /**
     * When RedisBungee is enabled and requested, the name is resolved to a UUID through
     * RedisBungee. If that name is unknown there, the check falls back to the one-argument
     * isPlayerOnline overload.
     */
    fun isPlayerOnline(name: String?, tryRedisBungee: Boolean): Boolean {
        return if (name != null && tryRedisBungee && isRedisBungee) {
            val uuid = redisBungeeAPI.getUuidFromName(name) ?: return isPlayerOnline(name)
            redisBungeeAPI.isPlayerOnline(uuid)
        } else {
            isPlayerOnline(name)
        }
    }

    /**
     * A null UUID, or RedisBungee being off or not requested, sends the check to the bootstrap.
     */
    override fun isPlayerOnline(uuid: UUID?, redisBungee: Boolean): Boolean {
        return if (redisBungee && this.isRedisBungee && uuid != null) {
            redisBungeeAPI.isPlayerOnline(uuid)
        } else bootstrap.isPlayerOnline(uuid)
    }

    /**
     * A null result from RedisBungee falls back to the one-argument getPlayerUUID overload.
     */
    fun getPlayerUUID(name: String?, tryRedisBungee: Boolean): UUID? {
        return if (name != null && tryRedisBungee && this.isRedisBungee) {
            redisBungeeAPI.getUuidFromName(name) ?: getPlayerUUID(name)
        } else getPlayerUUID(name)
    }

    /**
     * Logs a MiniMessage-formatted startup banner that includes the bootstrap version. The
     * RedisBungee line only appears if this runs after hookRedisBungee has set the flag.
     */
    fun hello() {
        componentLogger.info("<red>| <gray>  _   _      _                      _    __  __                                   ".parse())
        componentLogger.info("<red>| <gray> | \\ | |    | |                    | |  |  \\/  |                                  ".parse())
        componentLogger.info("<red>| <gray> |  \\| | ___| |___      _____  _ __| | _| \\  / | __ _ _ __   __ _  __ _  ___ _ __ ".parse())
        componentLogger.info("<red>| <gray> | . ` |/ _ \\ __\\ \\ /\\ / / _ \\| '__| |/ / |\\/| |/ _` | '_ \\ / _` |/ _` |/ _ \\ '__|".parse())
        componentLogger.info("<red>| <gray> | |\\  |  __/ |_ \\ V  V / (_) | |  |   <| |  | | (_| | | | | (_| | (_| |  __/ |   ".parse())
        componentLogger.info("<red>| <gray> |_| \\_|\\___|\\__| \\_/\\_/ \\___/|_|  |_|\\_\\_|  |_|\\__,_|_| |_|\\__,_|\\__, |\\___|_|   ".parse())
        componentLogger.info("<red>| <gray> Software by <red>ExampleDev<gray>                                            __/ | <red>${bootstrap.version}".parse())
        componentLogger.info("<red>| <gray> Discord <red>https://chat.example/invite <gray>                              |___/           ".parse())
        componentLogger.info("<red>| <gray>".parse())

        if (isRedisBungee) {
            componentLogger.info("<red>|  <gray>Using <red>RedisBungee <gray>beta".parse())
        }
    }
}
