package nl.rensavik.networkmanager.common_proxy.modules

import java.util.concurrent.ConcurrentHashMap

import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedAdditions

/**
 * Runtime state of the proxy that has no table of its own: the servers in lockdown. It lives only
 * in memory, so a restart lifts every lockdown.
 */
class NMCachedAdditions : CacheModule(ModuleName.ADDITIONS), CachedAdditions {
    override val lockdown: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * Nothing is stored, so there is nothing to reload; a reload keeps the lockdowns.
     */
    override fun reload() {
    }
}
