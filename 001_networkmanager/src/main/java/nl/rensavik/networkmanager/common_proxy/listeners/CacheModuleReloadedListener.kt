package nl.rensavik.networkmanager.common_proxy.listeners

import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.event.events.CacheModuleReloadedEvent
import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.tasks.DatabaseCleanupTask
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase
import nl.rensavik.networkmanager.common_proxy.tasks.AdvancedAnalyticsTask
import nl.rensavik.networkmanager.common_proxy.tasks.ServerAnalyticsTask
import nl.rensavik.networkmanager.common_proxy.tasks.TabHeaderTask
import nl.rensavik.networkmanager.common_proxy.tasks.TicketTask

/**
 * Keeps the proxy's background tasks in step with the caches. It is created before the cache
 * manager loads, so it already sees the first reload of each module.
 */
class CacheModuleReloadedListener(private val plugin: NetworkManagerPluginProxyBase) {
    private val ticketTask = TicketTask(plugin)
    private val serverAnalyticsTask = ServerAnalyticsTask(plugin)
    private val advancedAnalyticsTask = AdvancedAnalyticsTask(plugin)
    private val databaseCleanupTask = DatabaseCleanupTask(plugin)
    private val tabHeaderTask = TabHeaderTask(plugin)

    init {
        plugin.eventBus.subscribe(CacheModuleReloadedEvent::class.java, ::onModuleReload)
    }

    private fun onModuleReload(event: CacheModuleReloadedEvent) {
        when (event.moduleName) {
            // The tasks that need no module are started once the values they read are loaded.
            // Later reloads find them running and leave them alone.
            ModuleName.VALUES -> {
                if (!databaseCleanupTask.isRunning) databaseCleanupTask.start()
                if (!serverAnalyticsTask.isRunning()) serverAnalyticsTask.start()
                if (!advancedAnalyticsTask.isRunning()) advancedAnalyticsTask.start()
                // The tab list refresh follows the tab header module, and restarts when its rate
                // changed.
                val values = plugin.cacheManager.cachedValues
                val refreshRate = if (values.getBoolean(Module.TABHEADER)) values.getInteger(Setting.TABHEADER_REFRESH_RATE) else 0
                if (refreshRate != tabHeaderTask.refreshRate) {
                    tabHeaderTask.stop()
                    tabHeaderTask.refreshRate = refreshRate
                    tabHeaderTask.start()
                }
            }

            // The tickets cache is reloaded with the module on or off, so the poller follows the
            // module: it runs while tickets are on and stops when they are turned off.
            ModuleName.TICKETS -> {
                if (plugin.cacheManager.cachedValues.getBoolean(Module.TICKETS)) {
                    if (!ticketTask.isRunning()) ticketTask.start()
                } else if (ticketTask.isRunning()) {
                    ticketTask.stop()
                }
            }

            else -> {}
        }
    }
}
