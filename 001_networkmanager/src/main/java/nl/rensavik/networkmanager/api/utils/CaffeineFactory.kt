/*
 * Builds Caffeine cache builders that all hand their background tasks to one shared ForkJoinPool.
 */
package nl.rensavik.networkmanager.api.utils

import java.util.concurrent.ForkJoinPool

import nl.rensavik.networkmanager.lib.caffeine.cache.Caffeine
import kotlin.jvm.JvmStatic

object CaffeineFactory {

    private val loaderPool = ForkJoinPool()

    @JvmStatic
    fun newBuilder(): Caffeine<Any, Any> {
        return Caffeine.newBuilder().executor(loaderPool)
    }
}
