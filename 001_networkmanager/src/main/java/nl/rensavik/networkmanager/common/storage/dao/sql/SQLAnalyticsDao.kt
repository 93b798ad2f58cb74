/*
 * Inserts stamp each row with System.currentTimeMillis() on this host. Deletes compute their
 * cutoff with DateTime.now().minusDays, which is also in epoch milliseconds, so the comparison
 * uses one unit. The inserts swallow SQLException, while the deletes let it propagate to their
 * caller. Every call opens and closes its own connection.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.storage.dao.AnalyticsDao
import nl.rensavik.networkmanager.lib.jodatime.DateTime

/**
 * DAO over nm_serverAnalytics and nm_advanced_analytics. Rows carry their insert time in epoch
 * milliseconds, which the deletes compare against.
 */
class SQLAnalyticsDao(private val plugin: NetworkManagerPlugin) : AnalyticsDao {
    /**
     * An SQLException is only printed, so the sampling task keeps running.
     */
    override fun insertServerAnalytics(onlineCount: Int, serverData: String) {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_serverAnalytics(`time`, `online`, `servers`) VALUES (?, ?, ?);").use { ps ->
                    ps.setLong(1, System.currentTimeMillis())
                    ps.setInt(2, onlineCount)
                    ps.setString(3, serverData)
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    /**
     * The data string is stored as given, without checks.
     */
    override fun insertAdvancedAnalytics(data: String) {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_advanced_analytics(`time`, `data`) VALUES (?, ?);").use { ps ->
                    ps.setLong(1, System.currentTimeMillis())
                    ps.setString(2, data)
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
    }

    /**
     * SQLException is not caught here; DatabaseCleanupTask catches and logs it.
     */
    @Throws(SQLException::class)
    override fun deleteServerAnalyticsOlderThenDays(days: Int) {
        // minusDays steps back whole calendar days in the default time zone. For days = 7 at noon,
        // the cutoff is noon seven days earlier. days = 0 sets the cutoff to now, deleting every
        // older row.
        val daysInMilliseconds = DateTime.now().minusDays(days).millis
        plugin.storage.connection.use { connection ->
            connection.prepareStatement("DELETE FROM nm_serverAnalytics WHERE `time` < ?;").use { ps ->
                ps.setLong(1, daysInMilliseconds)
                // executeUpdate returns the number of deleted rows, which is logged even when it
                // is 0.
                val deleted = ps.executeUpdate()
                plugin.logger.info("Deleted $deleted entries from nm_serverAnalytics table!")
            }
        }
    }

    @Throws(SQLException::class)
    override fun deleteAdvancedAnalyticsOlderThenDays(days: Int) {
        // Uses the same cutoff rule as deleteServerAnalyticsOlderThenDays, applied to
        // nm_advanced_analytics.
        val daysInMilliseconds = DateTime.now().minusDays(days).millis
        plugin.storage.connection.use { connection ->
            connection.prepareStatement("DELETE FROM nm_advanced_analytics WHERE `time` < ?;").use { ps ->
                ps.setLong(1, daysInMilliseconds)
                val deleted = ps.executeUpdate()
                plugin.logger.info("Deleted $deleted entries from nm_advanced_analytics table!")
            }
        }
    }
}
