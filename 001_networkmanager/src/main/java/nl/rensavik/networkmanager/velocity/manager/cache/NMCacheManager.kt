package nl.rensavik.networkmanager.velocity.manager.cache

import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.common.modules.NMCachedCommandBlocker
import nl.rensavik.networkmanager.common.modules.NMCachedFilter
import nl.rensavik.networkmanager.common.modules.NMCachedLanguages
import nl.rensavik.networkmanager.common.modules.NMCachedNotifications
import nl.rensavik.networkmanager.common.modules.NMCachedPunishments
import nl.rensavik.networkmanager.common.modules.NMCachedTags
import nl.rensavik.networkmanager.common.modules.NMCachedTickets
import nl.rensavik.networkmanager.common.modules.NMCachedValues
import nl.rensavik.networkmanager.common_proxy.managers.AbstractProxyCacheManager
import nl.rensavik.networkmanager.common_proxy.modules.CachedChat
import nl.rensavik.networkmanager.common_proxy.modules.CachedCommand
import nl.rensavik.networkmanager.common_proxy.modules.CachedSessions
import nl.rensavik.networkmanager.common_proxy.modules.CachedTabCompleteCommands
import nl.rensavik.networkmanager.common_proxy.modules.NMCachedAdditions
import nl.rensavik.networkmanager.common_proxy.modules.NMCachedAnnouncements
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.models.motd.CachedMotd
import nl.rensavik.networkmanager.velocity.models.permissions.NMCachedPermissions
import nl.rensavik.networkmanager.velocity.models.permissions.NMPermissionManager
import nl.rensavik.networkmanager.velocity.models.player.NMCachedPlayers
import nl.rensavik.networkmanager.velocity.models.servers.NMCachedServers
import nl.rensavik.networkmanager.velocity.modules.CachedCommands

/**
 * The Velocity cache manager. The modules are created in init, which the plugin calls once storage
 * is connected.
 */
class NMCacheManager(override val plugin: NMVelocityPlugin) : AbstractProxyCacheManager(plugin) {
    /**
     * Not a module: it is not part of the periodic reload, its reload saves the loaded players.
     */
    override val cachedPlayers = NMCachedPlayers(plugin)
    override val cachedValues: NMCachedValues
        get() = getModule(ModuleName.VALUES) as NMCachedValues
    override val cachedServers: NMCachedServers
        get() = getModule(ModuleName.SERVERS) as NMCachedServers

    /**
     * Creates every module, loads them all once on the calling thread, so the values are there for
     * the rest of startup, and then starts the periodic reload of all modules.
     */
    override fun init() {
        // The permission cache sets the permission manager up on its first reload with the module
        // on, so the manager must exist before the modules load.
        plugin.permissionManager = NMPermissionManager(plugin)

        // Modules reload in this order. Values come first because most modules read them, and
        // languages before anything that renders messages.
        listOf(
            NMCachedValues(plugin),
            NMCachedLanguages(plugin),
            NMCachedServers(plugin),
            NMCachedPunishments(plugin),
            NMCachedAnnouncements(plugin),
            NMCachedTickets(plugin),
            NMCachedTags(plugin),
            NMCachedFilter(plugin),
            NMCachedNotifications(plugin),
            NMCachedCommandBlocker(plugin),
            CachedChat(plugin),
            CachedCommand(plugin),
            CachedSessions(plugin),
            CachedTabCompleteCommands(plugin),
            CachedMotd(plugin),
            NMCachedAdditions(),
            NMCachedPermissions(plugin),
            CachedCommands(plugin),
        ).forEach { addModule(it.moduleName.friendlyNameLower(), it) }

        reload()
        // Sets the console sender up; it needs the languages loaded above.
        cachedPlayers.reload()

        start()
    }
}
