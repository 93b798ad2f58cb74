/*
 * Caches filter records by id and refreshes them from storage in reload.
 */
package nl.rensavik.networkmanager.common.modules

import java.util.concurrent.ConcurrentHashMap
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedFilter
import nl.rensavik.networkmanager.api.models.filter.Filter

class NMCachedFilter(
    private val networkManager: NetworkManagerPlugin
) : CacheModule(ModuleName.FILTER), CachedFilter {
    private val filtersMap = ConcurrentHashMap<Int, Filter>()

    override val filters: Set<Filter>
        get() = filtersMap.values.toSet()

    override fun reload() {
        val newFilters = networkManager.storage.dao.filterDao.getFilters().associateBy { it.id }

        // Ids gone from storage are removed and the rest overwritten in place, which keeps the
        // concurrent map readable during a reload.
        for (id in filtersMap.keys) {
            if (newFilters.containsKey(id)) continue
            filtersMap.remove(id)
        }
        filtersMap.putAll(newFilters)
    }
}
