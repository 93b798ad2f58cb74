/*
 * Gathers the plugin's caches in one place. Eleven typed properties give direct access to the
 * common modules, and getModule finds any module by name. forceReload reloads them all, while a
 * single module is reloaded through its own reload, as on CachedTickets.
 */
package nl.rensavik.networkmanager.api.cache

import nl.rensavik.networkmanager.api.cache.modules.CachedAnnouncements
import nl.rensavik.networkmanager.api.cache.modules.CachedCommandBlocker
import nl.rensavik.networkmanager.api.cache.modules.CachedFilter
import nl.rensavik.networkmanager.api.cache.modules.CachedLanguages
import nl.rensavik.networkmanager.api.cache.modules.CachedNotifications
import nl.rensavik.networkmanager.api.cache.modules.CachedPlayers
import nl.rensavik.networkmanager.api.cache.modules.CachedPunishments
import nl.rensavik.networkmanager.api.cache.modules.CachedServers
import nl.rensavik.networkmanager.api.cache.modules.CachedTags
import nl.rensavik.networkmanager.api.cache.modules.CachedTickets
import nl.rensavik.networkmanager.api.cache.modules.CachedValues

interface CacheManager {
    /**
     * ModuleName has eighteen entries, more than the typed properties here, so modules such as
     * Chat or Motd can be reached only by name through getModule.
     */
    val cachedPlayers: CachedPlayers
    val cachedValues: CachedValues
    val cachedLanguages: CachedLanguages
    val cachedServers: CachedServers
    val cachedPunishments: CachedPunishments
    val cachedAnnouncements: CachedAnnouncements
    val cachedTickets: CachedTickets
    val cachedTags: CachedTags
    val cachedFilter: CachedFilter
    val cachedNotifications: CachedNotifications
    val cachedCommandBlocker: CachedCommandBlocker

    /**
     * Reloads every module asynchronously.
     */
    fun forceReload()

    /**
     * Modules are filed under the lower-case friendly name of their [ModuleName].
     */
    fun getModule(moduleName: String): CacheModule?
    fun getModule(moduleName: ModuleName): CacheModule?
}
