/*
 * Inserts one help request into the nm_helpop table using a connection from the plugin's storage,
 * storing the requester UUID as its string form alongside message, server and time.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import java.util.UUID
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.storage.dao.HelpOPDao

class SQLHelpOPDao(private val plugin: NetworkManagerPlugin) : HelpOPDao {
    override fun insertHelpOPRequest(requester: UUID, message: String, server: String, time: Long) {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_helpop(requester, message, server, time) VALUES (?, ?, ?, ?);").use { ps ->
                    ps.setString(1, requester.toString())
                    ps.setString(2, message)
                    ps.setString(3, server)
                    ps.setLong(4, time)
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            // A failed insert is only printed here, so the caller cannot tell it apart from
            // success.
            ex.printStackTrace()
        }
    }
}
