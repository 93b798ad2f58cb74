/*
 * Records one chat-log entry in nm_chatlogs, storing the three UUIDs as strings along with the
 * server name. It returns false if an SQLException occurs, after printing it.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import java.util.UUID
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.storage.dao.ChatLogDao

class SQLChatLogDao(private val plugin: NetworkManagerPlugin) : ChatLogDao {
    override fun insertChatLog(uniqueId: UUID, creator: UUID, tracked: UUID, server: String): Boolean {
        // The result starts true, so only a thrown SQLException makes it false.
        var result = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_chatlogs(uuid, creator, tracked, server, time) VALUES (?, ?, ?, ?, ?);").use { preparedStatement ->
                    preparedStatement.setString(1, uniqueId.toString())
                    preparedStatement.setString(2, creator.toString())
                    preparedStatement.setString(3, tracked.toString())
                    preparedStatement.setString(4, server)
                    // The timestamp is taken when the row is inserted, in epoch milliseconds,
                    // rather than supplied by the caller.
                    preparedStatement.setLong(5, System.currentTimeMillis())
                    preparedStatement.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            result = false
            ex.printStackTrace()
        }
        return result
    }
}
