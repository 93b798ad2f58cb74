package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.models.filter.Filter

interface FilterDao {
    fun getFilters(): Set<Filter>

    /**
     * A null replacement or server is stored as NULL.
     */
    fun insertFilter(name: String, word: String, replacement: String?, server: String?): Boolean

    fun removeFilter(id: Int): Boolean
}
