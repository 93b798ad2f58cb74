package nl.rensavik.networkmanager.common_proxy.managers

import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedAdditions
import nl.rensavik.networkmanager.api.cache.modules.CachedAnnouncements
import nl.rensavik.networkmanager.api.cache.modules.CachedFilter
import nl.rensavik.networkmanager.api.cache.modules.CachedLanguages
import nl.rensavik.networkmanager.api.cache.modules.CachedNotifications
import nl.rensavik.networkmanager.api.cache.modules.CachedPunishments
import nl.rensavik.networkmanager.api.cache.modules.CachedServers
import nl.rensavik.networkmanager.api.cache.modules.CachedTags
import nl.rensavik.networkmanager.api.cache.modules.CachedTickets
import nl.rensavik.networkmanager.api.cache.modules.CachedValues
import nl.rensavik.networkmanager.common.manager.AbstractCacheManager
import nl.rensavik.networkmanager.common_proxy.modules.CachedChat
import nl.rensavik.networkmanager.common_proxy.modules.CachedCommand
import nl.rensavik.networkmanager.common_proxy.modules.CachedSessions
import nl.rensavik.networkmanager.common_proxy.modules.ICachedMotd
import nl.rensavik.networkmanager.common_proxy.plugin.NetworkManagerPluginProxyBase

/**
 * The cache manager of a proxy. The platform subclass creates and registers the modules in init,
 * and keeps the players cache, which is not a module. Every accessor here reads the module
 * registered under its name, so each one throws (a failed cast) when asked before its module is
 * registered.
 */
abstract class AbstractProxyCacheManager(override val plugin: NetworkManagerPluginProxyBase) : AbstractCacheManager(plugin) {
    override val cachedValues: CachedValues
        get() = getModule(ModuleName.VALUES) as CachedValues
    override val cachedLanguages: CachedLanguages
        get() = getModule(ModuleName.LANGUAGES) as CachedLanguages
    override val cachedServers: CachedServers
        get() = getModule(ModuleName.SERVERS) as CachedServers
    override val cachedPunishments: CachedPunishments
        get() = getModule(ModuleName.PUNISHMENTS) as CachedPunishments
    override val cachedAnnouncements: CachedAnnouncements
        get() = getModule(ModuleName.ANNOUNCEMENTS) as CachedAnnouncements
    override val cachedTickets: CachedTickets
        get() = getModule(ModuleName.TICKETS) as CachedTickets
    override val cachedTags: CachedTags
        get() = getModule(ModuleName.TAGS) as CachedTags
    override val cachedFilter: CachedFilter
        get() = getModule(ModuleName.FILTER) as CachedFilter
    override val cachedNotifications: CachedNotifications
        get() = getModule(ModuleName.NOTIFICATIONS) as CachedNotifications

    /**
     * Chat, private, party, staff and admin chat messages waiting to be written to storage.
     */
    val cachedChat: CachedChat
        get() = getModule(ModuleName.CHAT) as CachedChat

    /**
     * Executed commands waiting to be written to the command log.
     */
    val cachedCommand: CachedCommand
        get() = getModule(ModuleName.COMMAND_LOG) as CachedCommand

    /**
     * Play sessions waiting to be written to storage.
     */
    val cachedSessions: CachedSessions
        get() = getModule(ModuleName.SESSIONS) as CachedSessions

    val cachedMotd: ICachedMotd
        get() = getModule(ModuleName.MOTD) as ICachedMotd

    val cachedAdditions: CachedAdditions
        get() = getModule(ModuleName.ADDITIONS) as CachedAdditions
}
