package nl.rensavik.networkmanager.api.event.events

import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.event.Event

/**
 * Not cancellable. Posted after a cache module has reloaded; moduleName tells which one.
 */
class CacheModuleReloadedEvent(
    val cacheModule: CacheModule,
    val moduleName: ModuleName
) : Event()
