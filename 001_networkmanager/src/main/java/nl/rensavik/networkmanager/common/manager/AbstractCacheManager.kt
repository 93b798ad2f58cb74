/*
 * Keeps cache modules in a map keyed by name and reloads all of them from a repeating async task,
 * logging the time taken per module and per pass. Subclasses implement init. start schedules the
 * repeating reloads, and forceReload runs one extra pass asynchronously. Lookups by ModuleName use
 * its friendlyNameLower key.
 */
package nl.rensavik.networkmanager.common.manager

import java.util.Optional

import nl.rensavik.networkmanager.api.cache.CacheManager
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.common.modules.NMCachedCommandBlocker
import nl.rensavik.networkmanager.common.plugin.NetworkManagerPluginBase

abstract class AbstractCacheManager(open val plugin: NetworkManagerPluginBase) : CacheManager {
    /**
     * Modules must be stored under the friendlyNameLower key for ModuleName lookups to find them.
     */
    val cacheModules: MutableMap<String, CacheModule> = mutableMapOf()

    abstract fun init()

    protected fun start() {
        // The first run comes after 120 and then every 120, in the scheduler's own units.
        plugin.scheduler.runRepeatingAsync({
            val time = System.currentTimeMillis()
            reload()

            plugin.debug {
                "<red>|  <gray>Cache reload took<red> ${System.currentTimeMillis() - time}ms"
            }
        }, 120, 120)
    }

    protected fun reload() {
        for (cacheModule in cacheModules.values) {
            // Each module is timed on its own, while start times the whole pass.
            val time = System.currentTimeMillis()
            cacheModule.reload()
            plugin.debug {
                "<red>|  <gray>Reload of <red>${cacheModule.moduleName.friendlyName} <gray>took <red>${System.currentTimeMillis() - time}ms"
            }
        }
    }

    override fun forceReload() {
        plugin.scheduler.runAsync ({ reload() })
    }

    override fun getModule(moduleName: String): CacheModule? = cacheModules[moduleName]
    override fun getModule(moduleName: ModuleName): CacheModule? = getModule(moduleName.friendlyNameLower())

    fun getModuleSafe(moduleName: String): Optional<CacheModule> = Optional.ofNullable(getModule(moduleName))
    fun getModuleSafe(moduleName: ModuleName): Optional<CacheModule> = Optional.ofNullable(getModule(moduleName))

    @Synchronized
    fun addModule(moduleName: String, cacheModule: CacheModule) {
        cacheModules[moduleName] = cacheModule
    }

    override val cachedCommandBlocker: NMCachedCommandBlocker get() {
        // Throws when no module is stored under that key or when it is of another type.
        return getModule(ModuleName.COMMANDBLOCKER) as NMCachedCommandBlocker
    }
}
