/*
 * Reads, adds and deletes word filters in nm_filter, opening a connection from plugin.storage per
 * call and closing it and the statement with use. Rows read back carry the table's id, and
 * removeFilter deletes by that id. insertFilter binds neither id nor enabled, so those columns
 * take whatever value the table supplies. The two writers return a Boolean that is false only when
 * SQLException is thrown, and unlike getFilters they do not print it.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import java.sql.Types
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.filter.Filter
import nl.rensavik.networkmanager.api.storage.dao.FilterDao

class SQLFilterDao(private val plugin: NetworkManagerPlugin) : FilterDao {
    /**
     * Any SQLException is printed and the filters read so far are returned, possibly none. In a
     * HashSet, filters that are equal by Filter's equality keep only one entry.
     */
    override fun getFilters(): Set<Filter> {
        val result: MutableSet<Filter> = hashSetOf()
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `id`, `name`, `word`, `replacement`, `server`, `enabled` FROM nm_filter;").use { preparedStatement ->
                    preparedStatement.executeQuery().use { resultSet ->
                        while (resultSet.next()) {
                            val id = resultSet.getInt("id")
                            val name = resultSet.getString("name")
                            val word = resultSet.getString("word")
                            // replacement and server are read with getString, so NULL columns
                            // become null here, matching the nullable parameters insertFilter
                            // accepts.
                            result.add(Filter(id, name, word, resultSet.getString("replacement"), resultSet.getString("server"), resultSet.getBoolean("enabled")))
                        }
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return result
    }

    override fun insertFilter(name: String, word: String, replacement: String?, server: String?): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_filter(`name`, `word`, `replacement`, `server`) VALUES (?, ?, ?, ?);").use { preparedStatement ->
                    preparedStatement.setString(1, name)
                    preparedStatement.setString(2, word)
                    // A null replacement or server is bound as SQL NULL through setNull with type
                    // VARCHAR instead of being passed to setString.
                    if (replacement == null) preparedStatement.setNull(3, Types.VARCHAR) else preparedStatement.setString(3, replacement)
                    if (server == null) preparedStatement.setNull(4, Types.VARCHAR) else preparedStatement.setString(4, server)
                    preparedStatement.execute()
                }
            }
        } catch (ex: SQLException) {
            success = false
        }
        return success
    }

    override fun removeFilter(id: Int): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("DELETE FROM nm_filter WHERE `id`=?;").use { preparedStatement ->
                    preparedStatement.setInt(1, id)
                    // success stays true even when no row has this id, because the outcome of
                    // execute is not checked.
                    preparedStatement.execute()
                }
            }
        } catch (ex: SQLException) {
            success = false
        }
        return success
    }

}
