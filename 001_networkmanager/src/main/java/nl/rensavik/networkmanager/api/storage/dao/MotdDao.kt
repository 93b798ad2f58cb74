/*
 * Declares MOTD reads returned as raw DBResult rows, plus id-based setters for maintenance mode
 * and the enabled flag.
 */
package nl.rensavik.networkmanager.api.storage.dao

import nl.rensavik.networkmanager.api.utils.DBResult

interface MotdDao {
    fun getMotds(): DBResult

    fun getMotd(id: Int): DBResult

    fun setMotdMaintenanceMode(id: Int, maintenanceMode: Boolean): Boolean

    fun setMotdEnabled(id: Int, enabled: Boolean): Boolean
}
