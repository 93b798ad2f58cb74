package nl.rensavik.networkmanager.api.hooks

import java.util.Optional

interface PluginHookManager {
    val pluginHookModules: List<PluginHookModule>
    val luckPermsHook: Optional<LuckPermsHook>
    val premiumVanishHook: Optional<PremiumVanishHook>
    /**
     * Empty on platforms without an UltraPermissions hook.
     */
    val ultraPermissionsHook: Optional<UltraPermissionsHook>

    /**
     * Creates the hook modules and loads them.
     */
    fun init()
    fun getPluginHookModule(name: String): PluginHookModule?
}
