/*
 * Reads and updates rows of the nm_motds table through connections from the plugin's storage. The
 * two readers convert their result set with the storage's fromResultSet and return DBResult(false)
 * on an SQLException. The two setters each change one flag column for a given id and report only
 * whether an SQLException occurred.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.storage.dao.MotdDao
import nl.rensavik.networkmanager.api.utils.DBResult

class SQLMotdDao(private val plugin: NetworkManagerPlugin) : MotdDao {
    override fun getMotds(): DBResult {
        // Stays null only until fromResultSet or the failure branch assigns it, which the closing
        // !! relies on.
        var dbResult: DBResult? = null
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `id`, `text`, `description`, `customversion`, `faviconUrl`, `expires`, `maintenance_mode`, `condition`, `enabled` FROM nm_motds;").use { ps ->
                    ps.executeQuery().use { rs -> dbResult = plugin.storage.fromResultSet(rs) }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            dbResult = DBResult(false)
        }
        return dbResult!!
    }

    override fun getMotd(id: Int): DBResult {
        var dbResult: DBResult? = null
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `id`, `text`, `description`, `customversion`, `faviconUrl`, `expires`, `maintenance_mode`, `condition`, `enabled` FROM nm_motds WHERE `id`=?;").use { ps ->
                    ps.setInt(1, id)
                    ps.executeQuery().use { rs -> dbResult = plugin.storage.fromResultSet(rs) }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            dbResult = DBResult(false)
        }
        return dbResult!!
    }

    /**
     * Success starts true and is cleared only by an SQLException, which is swallowed without
     * printing; the affected row count is ignored, so an id with no row still returns true.
     */
    override fun setMotdMaintenanceMode(id: Int, maintenanceMode: Boolean): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_motds SET `maintenance_mode`=? WHERE `id`=?;").use { ps ->
                    ps.setBoolean(1, maintenanceMode)
                    ps.setInt(2, id)
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            success = false
        }
        return success
    }

    override fun setMotdEnabled(id: Int, enabled: Boolean): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_motds SET `enabled`=? WHERE `id`=?;").use { ps ->
                    ps.setBoolean(1, enabled)
                    ps.setInt(2, id)
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            // As in the maintenance setter, the exception is not printed and shows only in the
            // false return.
            success = false
        }
        return success
    }
}
