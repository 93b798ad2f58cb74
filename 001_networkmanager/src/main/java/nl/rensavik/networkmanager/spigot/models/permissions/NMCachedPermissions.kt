package nl.rensavik.networkmanager.spigot.models.permissions

import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.spigot.NetworkManager

class NMCachedPermissions(private val networkManager: NetworkManager) : CacheModule(ModuleName.PERMISSIONS) {
    private var registered = false

    /**
     * Runs at most once: on the first reload with the module on, the groups are loaded and the
     * manager starts following the players. The tables are the proxy's.
     */
    override fun reload() {
        if (networkManager.cacheManager.cachedValues.getBoolean(Module.PERMISSIONS_SPIGOT) && !registered) {
            val permissionManager = networkManager.permissionManager
            permissionManager.loadGroups(true)
            networkManager.registerListener(permissionManager)
            registered = true
        }
    }
}
