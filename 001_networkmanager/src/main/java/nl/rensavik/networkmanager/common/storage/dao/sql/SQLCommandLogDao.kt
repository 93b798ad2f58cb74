/*
 * Logs executed commands to nm_command_log in one JDBC batch and deletes rows older than a given
 * number of days. Both methods take a connection from plugin.storage and close it and the
 * statement through use. The insert prints any SQLException and returns false, while the delete
 * declares SQLException and leaves it to the caller.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.commandlog.ExecutedCommand
import nl.rensavik.networkmanager.api.storage.dao.CommandLogDao
import nl.rensavik.networkmanager.lib.jodatime.DateTime

class SQLCommandLogDao(private val plugin: NetworkManagerPlugin) : CommandLogDao {
    override fun insertExecutedCommands(executedCommands: Collection<ExecutedCommand>): Boolean {
        var result = false
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_command_log(`uuid`, `server`, `ip`, `time`, `command`) VALUES (?, ?, ?, ?, ?);").use { ps ->
                    executedCommands.forEach { executedCommand ->
                        ps.setString(1, executedCommand.sender.toString())
                        ps.setString(2, executedCommand.server)
                        ps.setString(3, executedCommand.ip)
                        // Converting time to epoch milliseconds lets the delete's cutoff below
                        // compare like with like.
                        ps.setLong(4, executedCommand.time.toEpochMilli())
                        ps.setString(5, executedCommand.command)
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
    override fun deleteCommandsOlderThenDays(days: Int) {
        // With days = 0 the cutoff is now, so every row stamped before this moment is deleted.
        val daysInMilliseconds = DateTime.now().minusDays(days).millis
        plugin.storage.connection.use { connection ->
            connection.prepareStatement("DELETE FROM nm_command_log WHERE time < ?;").use { preparedStatement ->
                preparedStatement.setLong(1, daysInMilliseconds)
                val deleted = preparedStatement.executeUpdate()
                plugin.logger.info("Deleted $deleted entries from nm_command_log table!")
            }
        }
    }

}
