/*
 * Keeps named settings from the values DAO in memory, serves them as typed reads, and writes
 * changes back through setValue. reload merges stored values into the map and then posts a
 * CacheModuleReloadedEvent. Maintenance mode is stored as maintenance_enabled; when it is switched
 * on, cached players without a bypass permission are disconnected before the toggle event is
 * posted.
 */
package nl.rensavik.networkmanager.common.modules

import java.util.concurrent.ConcurrentHashMap

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.cache.CacheModule
import nl.rensavik.networkmanager.api.cache.ModuleName
import nl.rensavik.networkmanager.api.cache.modules.CachedValues
import nl.rensavik.networkmanager.api.event.events.CacheModuleReloadedEvent
import nl.rensavik.networkmanager.api.event.events.MaintenanceModeToggleEvent
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Value

class NMCachedValues(private val networkManagerPlugin: NetworkManagerPlugin) : CacheModule(ModuleName.VALUES), CachedValues {
    /**
     * Values keep whatever type the DAO or setValue supplied, and every typed getter converts them
     * through toString.
     */
    override val values = ConcurrentHashMap<String, Any>()

    override fun reload() {
        val result = networkManagerPlugin.storage.dao.valuesDao.getValues()
        // Merges rather than replaces: keys missing from the stored result keep their cached
        // values.
        values.putAll(result)
        networkManagerPlugin.eventBus.post(CacheModuleReloadedEvent(this, ModuleName.VALUES))
    }

    override fun getObject(variable: String): Any? = values[variable]
    /**
     * A missing key gives null, whose toString is "null", so getInteger, getDouble and getLong on
     * an unknown name throw NumberFormatException and getBoolean returns false.
     */
    override fun getString(variable: String): String = getObject(variable).toString()
    override fun getInteger(variable: String): Int = getString(variable).toInt()
    override fun getDouble(variable: String): Double = getString(variable).toDouble()
    override fun getLong(variable: String): Long = getString(variable).toLong()
    /**
     * Both "1" and "true" count as true.
     */
    override fun getBoolean(variable: String): Boolean = getString(variable).isTrue()

    /**
     * Unlike the String overloads, a missing variable throws NullPointerException here.
     */
    override fun getObject(value: Value): Any = values[value.variable]!!
    override fun getString(value: Value): String = getObject(value).toString()
    override fun getInteger(value: Value): Int = getString(value).toInt()
    override fun getDouble(value: Value): Double = getString(value).toDouble()
    override fun getLong(value: Value): Long = getString(value).toLong()
    override fun getBoolean(value: Value): Boolean = getString(value).isTrue()

    private fun String.isTrue(): Boolean = equals("1", ignoreCase = true) || equals("true", ignoreCase = true)

    fun getBooleanValues(): Map<String, Any> {
        // Matches only the exact strings "0", "1", "true" and "false", so "TRUE" is left out even
        // though getBoolean accepts it.
        return values.filter { it.value.toString() == "0" || it.value.toString() == "1" || it.value.toString().equals("false") || it.value.toString().equals("true") }
    }

    fun toggleMaintenanceMode(state: String): Boolean {
        setValue("maintenance_enabled", state)
        // Only the exact string "1" counts as enabled; with "true" the value is stored, nobody is
        // kicked and the event carries false.
        val enabled = state == "1"
        if (enabled) {
            // Kick every online player that cannot bypass maintenance
            networkManagerPlugin.cacheManager.cachedPlayers.players.values
                .toSet()
                .filter { !it.anyPermission("networkmanager.maintenance.bypass", "networkmanager.admin") }
                .forEach {
                    // Each player gets the maintenance join-error message in their own language,
                    // parsed against that player.
                    it.disconnect(it.networkManagerPlugin.getMessage(it.language, Message.MAINTENANCE_JOINERROR).parse(it))
                }
        }
        // Posted whether maintenance was turned on or off; the method always returns true.
        networkManagerPlugin.eventBus.post(MaintenanceModeToggleEvent(enabled))
        return true
    }

    fun getAllowedIPs(): List<String> {
        return getString("setting_proxy_only_allowed_ips").split(", ").toList()
    }

    fun setValue(variable: String, value: Any) {
        // The cache is written before storage, so if the DAO update throws, the new value is
        // already in memory.
        values[variable] = value
        networkManagerPlugin.storage.dao.valuesDao.updateValue(variable, value)
    }
}
