/*
 * Keeps an in-memory set of MOTDs keyed by storage id and rebuilds it on each reload from the motd
 * DAO, but only while the MOTD setting is on. reload also reads the maintenance flag, posts a
 * MaintenanceModeToggleEvent only when that flag changes, and kicks cached players while
 * maintenance is on. getMotd reads the map built by the last reload and picks one entry at random.
 */
package nl.rensavik.networkmanager.velocity.models.motd

import com.velocitypowered.api.util.Favicon

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedValues
import nl.rensavik.networkmanager.api.event.events.MaintenanceModeToggleEvent
import nl.rensavik.networkmanager.api.models.motd.Motd
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common_proxy.modules.ICachedMotd
import nl.rensavik.networkmanager.common_proxy.utils.ProxyUtils
import nl.rensavik.networkmanager.velocity.NMVelocityPlugin
import nl.rensavik.networkmanager.velocity.utils.Utils

class CachedMotd(private val networkManager: NMVelocityPlugin) : CacheModule(ModuleName.MOTD), ICachedMotd {
    /**
     * A concurrent map lets getMotd iterate values while reload removes and puts entries.
     */
    private val motds: ConcurrentHashMap<Int, Motd<Favicon>> = ConcurrentHashMap()
    private var motdEnabled: Boolean = false
    private var maintenanceModeEnabled: Boolean = false

    private val iconsFolder = File(networkManager.dataFolder.absolutePath + File.separator + "icons")

    override val isEnabled: Boolean get() = motdEnabled

    override var isMaintenanceModeEnabled: Boolean
        get() = maintenanceModeEnabled
        set(isMaintenanceModeEnabled) {
            this.maintenanceModeEnabled = isMaintenanceModeEnabled
        }

    val cachedValues: CachedValues
        get() = networkManager.cacheManager.cachedValues as CachedValues


    override fun reload() {
        motdEnabled = cachedValues.getBoolean(Setting.MOTD_ENABLED)

        val newMaintenanceModeState = cachedValues.getBoolean(Setting.MAINTENANCE_ENABLED)

        // The field starts false, so the first reload that finds maintenance enabled also posts
        // the event.
        if (maintenanceModeEnabled != newMaintenanceModeState) {
            networkManager.eventBus.post(MaintenanceModeToggleEvent(newMaintenanceModeState))
            maintenanceModeEnabled = newMaintenanceModeState
        }

        if (motdEnabled) {
            if (!iconsFolder.exists()) {
                iconsFolder.mkdirs()
            }
            val newMotds = HashMap<Int, Motd<Favicon>>()
            networkManager.storage.dao.motdDao.getMotds().forEach {
                val id = it.getInt("id")
                val text = it.getString("text")
                val description = it.getStringNullable("description") ?: ""
                val customVersion = it.getStringNullable("customversion") ?: ""
                val faviconUrl = it.getStringNullable("faviconUrl") ?: ""
                val expires = it.getDate("expires")
                val maintenanceMode = it.getBoolean("maintenance_mode")
                val condition = it.getStringNullable("condition")
                val enabled = it.getBoolean("enabled")
                val motd = Motd<Favicon>(text, description, customVersion, faviconUrl, expires, maintenanceMode, condition, enabled)

                // An enabled motd past its expiry is disabled in storage and left out of newMotds
                // only when setMotdEnabled returns true; otherwise it is cached like any other
                // row.
                if (motd.enabled && motd.hasExpired()) {
                    val result = networkManager.storage.dao.motdDao.setMotdEnabled(id, false)
                    if (result) {
                        networkManager.logger.info("Motd #$id has expired!")
                        return@forEach
                    }
                }
                val loadedMotd = motds[id]
                // The favicon is fetched again when the id is new, has no favicon yet, or its URL
                // changed; for example, if id 3 keeps the same URL, the previously loaded favicon
                // is reused with no fetch.
                val favicon = if (loadedMotd == null || loadedMotd.favicon == null || loadedMotd.faviconUrl != faviconUrl) {
                    networkManager.debug("Updated motd favicon")
                    Utils.getFavicon(faviconUrl, iconsFolder, true)
                } else {
                    loadedMotd.favicon
                }
                motd.favicon = favicon
                newMotds[id] = motd
            }

            // Drop cached motds that are no longer in storage
            motds.keys().iterator().forEach {
                if (newMotds.containsKey(it)) return@forEach

                motds.remove(it)
            }

            // Stale ids are removed first and then new entries overwrite the rest, so the map is
            // never cleared as a whole during a reload.
            motds.putAll(newMotds)
        }
        // This runs on every reload while maintenance is on, even when MOTDs are disabled.
        if (maintenanceModeEnabled) {
            ProxyUtils.kickMaintenance(networkManager.cacheManager.cachedPlayers.players.values.toSet())
        }
    }

    /**
     * Returns null when nothing matches; a motd must be enabled, meet its condition for this
     * version and host, and have maintenanceMode equal to the current maintenance state.
     */
    fun getMotd(playerVersion: String, hostName: String?): Motd<Favicon>? {
        return motds.values.filter { it.enabled }
                .filter { motd -> motd.meetsCondition(playerVersion, hostName) }
                .filter { motd -> motd.maintenanceMode == maintenanceModeEnabled }.randomOrNull()
    }
}
