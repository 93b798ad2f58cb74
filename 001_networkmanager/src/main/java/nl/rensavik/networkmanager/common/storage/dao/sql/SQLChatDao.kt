/*
 * Stores chat messages in nm_chat and prunes old ones. Each method opens a connection from
 * plugin.storage and closes it and its statement through use. Inserting catches SQLException,
 * prints it and returns false. Deleting declares SQLException and lets it reach the caller.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.chat.ChatMessage
import nl.rensavik.networkmanager.api.storage.dao.ChatDao
import nl.rensavik.networkmanager.lib.jodatime.DateTime

class SQLChatDao(private val plugin: NetworkManagerPlugin) : ChatDao {
    override fun insertChatMessages(messageObjects: List<ChatMessage>): Boolean {
        var result = false
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_chat(`uuid`, `type`, `server`, `ip`, `time`, `message`) VALUES (?, ?, ?, ?, ?, ?);").use { ps ->
                    messageObjects.forEach { message ->
                        ps.setString(1, message.sender.toString())
                        ps.setInt(2, message.type.id)
                        ps.setString(3, message.server)
                        ps.setString(4, message.ip)
                        ps.setLong(5, message.time)
                        ps.setString(6, message.message)
                        ps.addBatch()
                    }
                    ps.executeBatch()
                    result = true
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            result = false
        }
        return result
    }


    @Throws(SQLException::class)
    override fun deleteMessagesOlderThenDays(days: Int) {
        // The cutoff is in epoch milliseconds and is compared with time. With days = 7, rows
        // stamped more than seven days before now are deleted, and a row exactly at the cutoff
        // stays because of the strict <.
        val daysInMilliseconds = DateTime.now().minusDays(days).millis
        plugin.storage.connection.use { connection ->
            connection.prepareStatement("DELETE FROM nm_chat WHERE time < ?;").use { preparedStatement ->
                preparedStatement.setLong(1, daysInMilliseconds)
                val deleted = preparedStatement.executeUpdate()
                plugin.logger.info("Deleted $deleted entries from nm_chat table!")
            }
        }
    }
}
