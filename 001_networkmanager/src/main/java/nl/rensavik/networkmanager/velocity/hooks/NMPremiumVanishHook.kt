/*
 * Connects NetworkManager to PremiumVanish on Velocity so that player counts can leave out
 * vanished players. load() fetches the PremiumVanish instance, registers its placeholders and
 * subscribes to cache reloads, and it does these steps only when the hook is enabled and the
 * instance exists. The count and vanish-check methods query VelocityVanishAPI directly. The
 * per-server counts use the stored instance. After each reload of the servers cache, the
 * per-server counts without vanished players are pushed to every registered server.
 */
package nl.rensavik.networkmanager.velocity.hooks

import com.velocitypowered.api.proxy.server.RegisteredServer

import de.myzelyam.api.vanish.VelocityVanishAPI
import de.myzelyam.premiumvanish.velocity.PremiumVanishVelocity

import java.util.UUID

import kotlin.jvm.optionals.getOrNull

import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedServers
import nl.rensavik.networkmanager.api.event.events.CacheModuleReloadedEvent
import nl.rensavik.networkmanager.api.hooks.PluginHookModule
import nl.rensavik.networkmanager.api.hooks.PremiumVanishHook
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.common_proxy.placeholders.PremiumVanishPlaceholders
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.models.servers.NMServer

class NMPremiumVanishHook(private val networkManager: NMVelocityPlugin) : PluginHookModule(networkManager, "PremiumVanish"), PremiumVanishHook {
    /**
     * Assigned only in load() after a non-null instance is found, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var premiumVanishProxy: PremiumVanishVelocity

    override fun load() {
        if (isEnabled) {
            val api = VelocityVanishAPI.getPlugin()
            if (api == null) {
                networkManager.logger.warning("PremiumVanished has been detected but failed to start. Please make sure to fix PremiumVanish in order to let NetworkManager hook correctly into PremiumVanish")
                // Returning here also skips super.load(), placeholder registration and the reload
                // subscription.
                return
            }
            premiumVanishProxy = api
            networkManager.placeholderManager.registerPlaceholder(PremiumVanishPlaceholders(networkManager))
            networkManager.eventBus.subscribe(CacheModuleReloadedEvent::class.java, ::onModuleReload)
            networkManager.logger.info("Successfully loaded $name hook!")
            super.load()
        }
    }

    override fun getVersion(): String {
        // Yields an empty string when the plugin is absent or reports no version.
        return networkManager.bootstrap.proxy.pluginManager.getPlugin("premiumvanish").getOrNull()?.description?.version?.getOrNull() ?: ""
    }

    override fun getBungeePlayerCount(): Int {
        // Subtracts vanished players from the proxy total, for example 50 online with 3 vanished
        // gives 47.
        return networkManager.bootstrap.proxy.playerCount - getVanishedPlayerCount()
    }

    override fun getVanishedPlayerCount(): Int {
        return VelocityVanishAPI.getInvisiblePlayers().size
    }

    override fun isVanished(player: Player): Boolean {
        return isVanished(player.uuid)
    }

    override fun isVanished(uuid: UUID): Boolean {
        return VelocityVanishAPI.getInvisiblePlayers().contains(uuid)
    }

    override fun getServerPlayerCount(serverName: String): Int {
        // Servers missing from PremiumVanish's map count as 0.
        return premiumVanishProxy.playerCountPlaceholderSupport.serverPlayerCountWithoutVanishedMap[serverName] ?: 0
    }

    private fun sendGlobalPlayerCountToServer(registeredServer: RegisteredServer, map: Map<String, Int>) {
        premiumVanishProxy.playerCountPlaceholderSupport.sendGlobalPlayerCountToServer(registeredServer, map)
    }

    fun onModuleReload(event: CacheModuleReloadedEvent) {
        val cachedValues = networkManager.cacheManager.cachedValues
        // The name check runs before the cast below, so only a servers cache module is cast to
        // CachedServers.
        if (event.moduleName != ModuleName.SERVERS) return
        // Nothing is pushed while the SERVERMANAGER module is switched off.
        if (!cachedValues.getBoolean(Module.SERVERMANAGER)) return
        val cachedServers = event.cacheModule as CachedServers

        if (!isEnabled) {
            return
        }

        // Each cached server is cast to NMServer, unregistered ones are dropped, and the Optional
        // serverInfo is unwrapped to a RegisteredServer with get(). The same whole map is then
        // sent to each of these servers.
        cachedServers.servers.toMap().values.map { it as NMServer }.filter { it.registered }.map { it.serverInfo.get() }
                .forEach {
                    sendGlobalPlayerCountToServer(it, premiumVanishProxy.playerCountPlaceholderSupport.serverPlayerCountWithoutVanishedMap)
                }
    }
}
