/*
 * Stores and reads variable/value pairs in the nm_values table. Each call takes a connection from
 * plugin.storage and closes it, along with the statement and result set, through use. getValues
 * loads every row into a map. The insert and update methods write one row and pick a JDBC setter
 * from the runtime type of value. The overloads that take a version add a version column to the
 * insert, or require a version match in the update's WHERE clause. Each write reports an
 * SQLException by printing it and returning false.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.storage.dao.ValuesDao

class SQLValuesDao(private val plugin: NetworkManagerPlugin) : ValuesDao {
    override fun getValues(): Map<String, Any> {
        // A HashMap keeps one entry per variable, so if two rows share a variable, the row read
        // later replaces the earlier one, and row order is not kept.
        val result: MutableMap<String, Any> = HashMap()
        // Any SQLException is printed and not rethrown. The caller gets an empty map, or the rows
        // read before the failure.
        try {
            // use closes the connection when the block ends, whether it ends normally or by an
            // exception.
            plugin.storage.connection.use { con ->
                con.prepareStatement("SELECT `variable`, `value` FROM nm_values;").use { ps ->
                    ps.executeQuery().use { rs ->
                        while (rs.next()) {
                            val variable = rs.getString("variable")
                            // getObject returns whatever Java type the driver maps the column to,
                            // so a value may come back as a different type than the one it was
                            // inserted with.
                            val value = rs.getObject("value")
                            result[variable] = value
                        }
                    }
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return result
    }

    override fun insertValue(variable: String, value: Any): Boolean {
        // The flag starts true and only the catch clears it, so true means the statement ran
        // without an SQLException.
        var result = true
        try {
            plugin.storage.connection.use { con ->
                con.prepareStatement("INSERT INTO nm_values (`variable`, `value`) VALUES (?, ?);")
                    .use { preparedStatement ->
                        preparedStatement.setString(1, variable)
                        // The setter follows the runtime type: "on" uses setString, true uses
                        // setBoolean and 5 uses setInt. A Long such as 5L falls to setObject,
                        // which leaves the conversion to the driver.
                        when (value) {
                            is String -> {
                                preparedStatement.setString(2, value)
                            }

                            is Boolean -> {
                                preparedStatement.setBoolean(2, value)
                            }

                            is Int -> {
                                preparedStatement.setInt(2, value)
                            }

                            else -> {
                                preparedStatement.setObject(2, value)
                            }
                        }
                        // The returned row count is discarded, so the Boolean result reports only
                        // whether an exception occurred.
                        preparedStatement.executeUpdate()
                    }
            }
        } catch (ex: SQLException) {
            result = false
            ex.printStackTrace()
        }
        return result
    }

    /**
     * Works like the two-argument insert but also binds version as the third parameter.
     */
    override fun insertValue(variable: String, value: Any, version: String): Boolean {
        var result = true
        try {
            plugin.storage.connection.use { con ->
                con.prepareStatement("INSERT INTO nm_values (`variable`, `value`, `version`) VALUES (?, ?, ?);")
                    .use { preparedStatement ->
                        preparedStatement.setString(1, variable)
                        // Same type dispatch as in insertValue: String, Boolean and Int get typed
                        // setters, and anything else goes through setObject.
                        when (value) {
                            is String -> {
                                preparedStatement.setString(2, value)
                            }

                            is Boolean -> {
                                preparedStatement.setBoolean(2, value)
                            }

                            is Int -> {
                                preparedStatement.setInt(2, value)
                            }

                            else -> {
                                preparedStatement.setObject(2, value)
                            }
                        }
                        preparedStatement.setString(3, version)
                        preparedStatement.executeUpdate()
                    }
            }
        } catch (ex: SQLException) {
            result = false
            ex.printStackTrace()
        }
        return result
    }

    /**
     * Here value is parameter 1 and variable is parameter 2, which matches SET coming before WHERE
     * in the SQL.
     */
    override fun updateValue(variable: String, value: Any): Boolean {
        var result = true
        try {
            plugin.storage.connection.use { con ->
                con.prepareStatement("UPDATE nm_values SET `value`=? WHERE `variable`=?;").use { preparedStatement ->
                    when (value) {
                        is String -> {
                            preparedStatement.setString(1, value)
                        }

                        is Boolean -> {
                            preparedStatement.setBoolean(1, value)
                        }

                        is Int -> {
                            preparedStatement.setInt(1, value)
                        }

                        else -> {
                            preparedStatement.setObject(1, value)
                        }
                    }
                    preparedStatement.setString(2, variable)
                    // The update count is discarded, so this still returns true when no row has
                    // that variable.
                    preparedStatement.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            result = false
            ex.printStackTrace()
        }
        return result
    }

    /**
     * Only a row whose variable and version both match is changed. A row with the same variable
     * but another version stays as it is, and the method still returns true.
     */
    override fun updateValue(variable: String, value: Any, version: String): Boolean {
        var result = true
        try {
            plugin.storage.connection.use { con ->
                con.prepareStatement("UPDATE nm_values SET `value`=? WHERE `variable`=? AND `version`=?;").use { preparedStatement ->
                    when (value) {
                        is String -> {
                            preparedStatement.setString(1, value)
                        }

                        is Boolean -> {
                            preparedStatement.setBoolean(1, value)
                        }

                        is Int -> {
                            preparedStatement.setInt(1, value)
                        }

                        else -> {
                            preparedStatement.setObject(1, value)
                        }
                    }
                    preparedStatement.setString(2, variable)
                    preparedStatement.setString(3, version)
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
