package nl.rensavik.networkmanager.spigot.manager.cache

import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedAnnouncements
import nl.rensavik.networkmanager.api.cache.modules.CachedFilter
import nl.rensavik.networkmanager.api.cache.modules.CachedNotifications
import nl.rensavik.networkmanager.api.cache.modules.CachedServers
import nl.rensavik.networkmanager.common.manager.AbstractCacheManager
import nl.rensavik.networkmanager.common.modules.NMCachedLanguages
import nl.rensavik.networkmanager.common.modules.NMCachedPunishments
import nl.rensavik.networkmanager.common.modules.NMCachedTags
import nl.rensavik.networkmanager.common.modules.NMCachedTickets
import nl.rensavik.networkmanager.common.modules.NMCachedValues
import nl.rensavik.networkmanager.spigot.NetworkManager
import nl.rensavik.networkmanager.spigot.models.permissions.NMCachedPermissions
import nl.rensavik.networkmanager.spigot.models.permissions.NMPermissionManager
import nl.rensavik.networkmanager.spigot.models.player.NMCachedPlayers
import nl.rensavik.networkmanager.spigot.models.servers.NMCachedServers

/**
 * The cache of a server: values, languages, the server manager's servers, punishments, tickets,
 * tags and permissions. The modules of the proxy's own work (announcements, filter,
 * notifications, command blocker, ...) are not kept here; asking for one throws, as asking before
 * init does.
 */
class NMCacheManager(override val plugin: NetworkManager) : AbstractCacheManager(plugin) {
    /**
     * Not a module: it is not part of the periodic reload, its reload saves the loaded players.
     */
    override val cachedPlayers = NMCachedPlayers(plugin)
    override val cachedValues: NMCachedValues
        get() = getModule(ModuleName.VALUES) as NMCachedValues
    override val cachedLanguages: NMCachedLanguages
        get() = getModule(ModuleName.LANGUAGES) as NMCachedLanguages
    override val cachedPunishments: NMCachedPunishments
        get() = getModule(ModuleName.PUNISHMENTS) as NMCachedPunishments
    override val cachedTickets: NMCachedTickets
        get() = getModule(ModuleName.TICKETS) as NMCachedTickets
    override val cachedTags: NMCachedTags
        get() = getModule(ModuleName.TAGS) as NMCachedTags
    override val cachedServers: CachedServers
        get() = getModule(ModuleName.SERVERS) as CachedServers
    override val cachedAnnouncements: CachedAnnouncements
        get() = getModule(ModuleName.ANNOUNCEMENTS) as CachedAnnouncements
    override val cachedFilter: CachedFilter
        get() = getModule(ModuleName.FILTER) as CachedFilter
    override val cachedNotifications: CachedNotifications
        get() = getModule(ModuleName.NOTIFICATIONS) as CachedNotifications

    /**
     * Creates the modules, loads them once on the calling thread, sets the console up and starts
     * the periodic reload.
     */
    override fun init() {
        // The permission cache uses the manager on its first reload with the module on.
        plugin.permissionManager = NMPermissionManager(plugin)

        // Values first, as most modules read them, and languages before anything that renders
        // messages.
        listOf(
            NMCachedValues(plugin),
            NMCachedLanguages(plugin),
            NMCachedServers(plugin),
            NMCachedPunishments(plugin),
            NMCachedTickets(plugin),
            NMCachedTags(plugin),
            NMCachedPermissions(plugin),
        ).forEach { addModule(it.moduleName.friendlyNameLower(), it) }

        reload()
        cachedPlayers.reload()

        start()
    }
}
