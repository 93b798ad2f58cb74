/*
 * Builds a fixed list of four plugin hook modules, subscribes its LuckPerms listener, then asks
 * every module to load. The subscription is made before start(), so any loaded event raised while
 * modules load can reach onPluginHookModuleLoaded. Later lookups find modules by their exact name
 * string, and the typed getters build on that lookup.
 */
package nl.rensavik.networkmanager.velocity.hooks

import java.util.Optional
import nl.rensavik.networkmanager.api.event.events.PluginHookModuleLoadedEvent
import nl.rensavik.networkmanager.api.hooks.LuckPermsHook
import nl.rensavik.networkmanager.api.hooks.PluginHookManager
import nl.rensavik.networkmanager.api.hooks.PluginHookModule
import nl.rensavik.networkmanager.api.hooks.PremiumVanishHook
import nl.rensavik.networkmanager.api.hooks.UltraPermissionsHook
import nl.rensavik.networkmanager.api.utils.PlatformType
import nl.rensavik.networkmanager.common.hooks.NMLuckPermsHook
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.hooks.luckperms.PlayerVersionCalculator
import nl.rensavik.networkmanager.velocity.hooks.luckperms.ServerGroupCalculator

/**
 * init() must run before any other member, because pluginHookModules stays uninitialised until
 * then.
 */
class NMPluginHookManager(private val networkManager: NMVelocityPlugin) : PluginHookManager {
    override lateinit var pluginHookModules: List<PluginHookModule>

    override fun init() {
        pluginHookModules = listOf(NMLuckPermsHook(networkManager), NMPremiumVanishHook(networkManager), MiniPlaceholdersHook(networkManager), NMUltraPermissionsHook(networkManager))
        networkManager.eventBus.subscribe(PluginHookModuleLoadedEvent::class.java, ::onPluginHookModuleLoaded)
        start()
    }

    private fun start() {
        pluginHookModules.forEach { it.load() }
    }

    override fun getPluginHookModule(s: String): PluginHookModule? {
        // Returns the first module whose name equals s exactly, or null when none matches.
        return pluginHookModules.find { it.name == s }
    }

    override val luckPermsHook: Optional<LuckPermsHook> get() {
        // The name string here must match the name the LuckPerms module gives itself, or the
        // lookup finds nothing.
        return Optional.of(getPluginHookModule("LuckPerms") as LuckPermsHook)
    }

    override val premiumVanishHook: Optional<PremiumVanishHook> get() {
        return Optional.of(getPluginHookModule("PremiumVanish") as PremiumVanishHook)
    }

    override val ultraPermissionsHook: Optional<UltraPermissionsHook> get() {
        return Optional.of(getPluginHookModule("UltraPermissions") as UltraPermissionsHook)
    }

    /**
     * Reacts to every module-loaded event but acts only for the LuckPerms hook, and only when that
     * hook is enabled and the platform is Velocity.
     */
    fun onPluginHookModuleLoaded(event: PluginHookModuleLoadedEvent) {
        val pluginHookModule = event.pluginHookModule
        if (pluginHookModule is NMLuckPermsHook && pluginHookModule.isEnabled && networkManager.platformType == PlatformType.VELOCITY) {
            // Each calculator is passed as a lambda, so the hook decides when to create the
            // instance.
            pluginHookModule.registerContextCalculator { ServerGroupCalculator(networkManager) }
            pluginHookModule.registerContextCalculator { PlayerVersionCalculator() }
            networkManager.logger.info("Registered 2 LuckPerms context calculators.")
        }
    }
}
