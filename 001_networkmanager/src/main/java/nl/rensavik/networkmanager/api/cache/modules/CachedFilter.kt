/*
 * Holds the loaded filters as a set, which reload reads anew.
 */
package nl.rensavik.networkmanager.api.cache.modules

import nl.rensavik.networkmanager.api.models.filter.Filter

interface CachedFilter {
    val filters: Set<Filter>
    fun reload()
}
