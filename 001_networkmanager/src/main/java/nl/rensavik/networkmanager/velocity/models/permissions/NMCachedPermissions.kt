/*
 * On reload, once the permissions module setting is on, creates default permission data, loads
 * groups and registers the permission manager as a listener. The registered flag makes this happen
 * at most once, and turning the setting off later does not undo it.
 */
package nl.rensavik.networkmanager.velocity.models.permissions

import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin

class NMCachedPermissions(private val networkManager: NMVelocityPlugin) : CacheModule(ModuleName.PERMISSIONS) {
    private var registered = false
    override fun reload() {
        val cachedValues = networkManager.cacheManager.cachedValues

        if (cachedValues.getBoolean(Module.PERMISSIONS_BUNGEE) && !registered) {
            val nmPermissionManager = networkManager.permissionManager
            nmPermissionManager.createDefaults()
            nmPermissionManager.loadGroups(true)
            networkManager.registerListener(nmPermissionManager)
            registered = true
        }
    }
}
