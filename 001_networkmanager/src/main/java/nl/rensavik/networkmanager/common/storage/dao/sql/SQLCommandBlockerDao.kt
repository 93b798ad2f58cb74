/*
 * Loads the rows of nm_blockedcommands as NMBlockedCommand objects, in the order the result set
 * returns them, with connection, statement and result set all closed by use. On SQLException the
 * trace is printed and the rows read before the failure are returned. An empty list can therefore
 * mean either an empty table or an early failure.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.commandblocker.BlockedCommand
import nl.rensavik.networkmanager.api.storage.dao.CommandBlockerDao
import nl.rensavik.networkmanager.common.models.commandblocker.NMBlockedCommand

class SQLCommandBlockerDao(private val plugin: NetworkManagerPlugin) : CommandBlockerDao {
    override fun getBlockedCommands(): List<BlockedCommand> {
        val result: MutableList<BlockedCommand> = arrayListOf()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `name`, `command`, `server`, `customMessage`, `bypasspermission`, `enabled` FROM nm_blockedcommands;").use { preparedStatement ->
                    preparedStatement.executeQuery().use { resultSet ->
                        while (resultSet.next()) {
                            // Under JDBC, getBoolean gives false for SQL NULL, so a missing
                            // bypasspermission or enabled value reads as false. getString gives
                            // null for NULL text columns.
                            result.add(NMBlockedCommand(
                                    resultSet.getString("name"),
                                    resultSet.getString("command"),
                                    resultSet.getString("server"),
                                    resultSet.getString("customMessage"),
                                    resultSet.getBoolean("bypasspermission"),
                                    resultSet.getBoolean("enabled")
                            ))
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return result
    }
}
