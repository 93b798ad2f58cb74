/*
 * On each reload, registers the permission command with the proxy's command manager, but only when
 * the cached PERMISSIONS_BUNGEE module value is true.
 */
package nl.rensavik.networkmanager.velocity.modules

import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.commands.PermissionCommandExecutor

class CachedCommands(private val networkManager: NMVelocityPlugin) : CacheModule(ModuleName.COMMANDS) {
    /**
     * Keeps repeated reloads from registering the command again. Nothing here clears it, so a
     * later reload with the module off leaves the command registered.
     */
    private var permissionCommandRegistered: Boolean = false
    override fun reload() {
        val cachedValues = networkManager.cacheManager.cachedValues
        if (cachedValues.getBoolean(Module.PERMISSIONS_BUNGEE)) {
            if (!permissionCommandRegistered) {
                val permissionCommandExecutor = PermissionCommandExecutor(networkManager)
                networkManager.commandManager.registerCommand(permissionCommandExecutor)
                permissionCommandRegistered = true
            }
        }
    }
}
