/*
 * Builds this server's hook list once in init and answers lookups by module name.
 * pluginHookModules is lateinit, so any lookup before init throws; the vanish and UltraPermissions
 * accessors always return empty here.
 */
package nl.rensavik.networkmanager.spigot.hooks

import java.util.Optional
import nl.rensavik.networkmanager.api.hooks.LuckPermsHook
import nl.rensavik.networkmanager.api.hooks.PluginHookManager
import nl.rensavik.networkmanager.api.hooks.PluginHookModule
import nl.rensavik.networkmanager.api.hooks.PremiumVanishHook
import nl.rensavik.networkmanager.api.hooks.UltraPermissionsHook
import nl.rensavik.networkmanager.common.hooks.NMLuckPermsHook
import nl.rensavik.networkmanager.spigot.NetworkManager

/**
 * The hooks of a server: LuckPerms. The vanish and UltraPermissions hooks are the proxy's.
 */
class NMPluginHookManager(private val networkManager: NetworkManager) : PluginHookManager {
    override lateinit var pluginHookModules: List<PluginHookModule>

    override fun init() {
        pluginHookModules = listOf(NMLuckPermsHook(networkManager))
        // The list is assigned before any load runs, so a hook whose load throws still leaves the
        // list readable.
        pluginHookModules.forEach { it.load() }
    }

    override fun getPluginHookModule(name: String): PluginHookModule? = pluginHookModules.find { it.name == name }

    /**
     * A missing "LuckPerms" module gives an empty Optional; one of another type fails the cast.
     */
    override val luckPermsHook: Optional<LuckPermsHook>
        get() = Optional.ofNullable(getPluginHookModule("LuckPerms") as LuckPermsHook?)

    override val premiumVanishHook: Optional<PremiumVanishHook>
        get() = Optional.empty()

    override val ultraPermissionsHook: Optional<UltraPermissionsHook>
        get() = Optional.empty()
}
