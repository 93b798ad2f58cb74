/*
 * Keeps a set whose elements each lapse a fixed time after their last add, backed by a cache that
 * maps each element to its deadline in epoch milliseconds.
 */
package nl.rensavik.networkmanager.api.utils

import java.util.concurrent.TimeUnit

import nl.rensavik.networkmanager.lib.caffeine.cache.Cache

class ExpiringSet<E : Any>(duration: Long, unit: TimeUnit) {
    private val cache: Cache<E, Long>
    private val lifetime: Long

    init {
        cache = CaffeineFactory.newBuilder()
            .expireAfterWrite(duration, unit)
            .build<E, Long>()
        lifetime = unit.toMillis(duration)
    }

    fun add(element: E): Boolean {
        val present = contains(element)
        // Re-adding refreshes the deadline: with a 5 second duration, lifetime is 5000, so the
        // element stays until now plus 5000 ms.
        cache.put(element, System.currentTimeMillis() + lifetime)
        return !present
    }

    operator fun contains(element: E): Boolean {
        val timeout = cache.getIfPresent(element)
        // Checking the stored deadline as well means an entry the cache has not yet evicted still
        // reads as absent once its time has passed.
        return timeout != null && timeout > System.currentTimeMillis()
    }

    fun remove(element: E) {
        cache.invalidate(element)
    }

    fun removeAll(elements: Collection<E>) {
        cache.invalidateAll(elements)
    }
}
