/*
 * Gives the proxy access to the permissions plugin's API: load fetches the API only when the hook
 * is enabled, then runs the base load, and getVersion reports the installed plugin's version.
 */
package nl.rensavik.networkmanager.velocity.hooks

import me.TechsCode.UltraPermissions.UltraPermissions
import me.TechsCode.UltraPermissions.UltraPermissionsAPI
import nl.rensavik.networkmanager.common.hooks.NMUltraPermissionsHookBase
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import kotlin.jvm.optionals.getOrNull

class NMUltraPermissionsHook(private val networkManager: NMVelocityPlugin) : NMUltraPermissionsHookBase(networkManager) {
    override lateinit var ultraPermissions: UltraPermissionsAPI

    override fun getVersion(): String {
        // The plugin is looked up by the hook's name in lower case; a missing plugin or version
        // gives an empty string.
        return networkManager.bootstrap.proxy.pluginManager.getPlugin(name.lowercase()).getOrNull()?.description?.version?.getOrNull() ?: ""
    }

    override fun load() {
        if (!isEnabled) return
        ultraPermissions = UltraPermissions.getAPI()
        networkManager.logger.info("Successfully loaded $name hook!")
        super.load()
    }
}
