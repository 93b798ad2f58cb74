/*
 * Reads every row of the nm_tabcompletecommands table into TabCompleteCommand objects, each
 * pairing a command with its permission. The connection, statement and result set are each closed
 * by use, even when an exception is thrown. On SQLException the stack trace is printed and
 * whatever rows were read before the failure are returned, so an empty list can mean either no
 * rows or an error.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.tabcomplete.TabCompleteCommand
import nl.rensavik.networkmanager.api.storage.dao.TabCompleteCommandsDao

class SQLTabCompleteCommandsDao(private val plugin: NetworkManagerPlugin) : TabCompleteCommandsDao {
    override fun getTabCompleteCommands(): List<TabCompleteCommand> {
        val result = ArrayList<TabCompleteCommand>()
        try {
            // A fresh connection is taken from plugin.storage on every call rather than being held
            // by this object.
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT command, permission FROM nm_tabcompletecommands;").use { ps ->
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            val command = rs.getString("command")
                            result.add(TabCompleteCommand(command, rs.getString("permission")))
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
