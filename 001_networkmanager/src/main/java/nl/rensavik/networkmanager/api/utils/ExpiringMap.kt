/*
 * Presents a Caffeine cache as a mutable Map whose entries drop out once they go unread and
 * unwritten for the given duration; every Map call reaches the cache's live map view.
 */
package nl.rensavik.networkmanager.api.utils

import com.google.common.collect.ForwardingMap

import java.util.concurrent.TimeUnit

import nl.rensavik.networkmanager.lib.caffeine.cache.Cache

class ExpiringMap<K : Any, V : Any>(duration: Long, unit: TimeUnit) : ForwardingMap<K, V>() {
    private val cache: Cache<K, V>

    override fun delegate(): MutableMap<K, V> {
        return cache.asMap()
    }

    init {
        cache = CaffeineFactory.newBuilder()
            .expireAfterAccess(duration, unit)
            .build<K, V>()
    }
}
