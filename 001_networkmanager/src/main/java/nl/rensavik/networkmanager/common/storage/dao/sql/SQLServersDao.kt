/*
 * Stores and reads Minecraft-network server and server-group records in the SQL tables nm_servers
 * and nm_server_groups, one statement per call. Each method borrows a connection from the plugin's
 * storage, binds its arguments to a prepared statement, runs it, and lets nested `use` blocks
 * close the result set, statement and connection even on failure. Write methods report success as
 * a Boolean that turns false only when an SQLException is thrown. Read methods hand the result set
 * to the storage's fromResultSet and return a DBResult. Group membership is stored as a JSON array
 * of server ids.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import java.util.HashSet
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.storage.dao.ServersDao
import nl.rensavik.networkmanager.api.utils.DBResult
import nl.rensavik.networkmanager.api.utils.GsonUtils

/**
 * Holds no state of its own beyond the plugin reference, so every call opens and closes its own
 * connection and calls need no particular order.
 */
class SQLServersDao(private val plugin: NetworkManagerPlugin) : ServersDao {
    /**
     * The new row's display name starts out equal to the server name, its motd is an empty string
     * and restricted is false. Later setters change these fields one at a time.
     */
    override fun insertServer(serverName: String, ip: String, port: Int): Boolean {
        var success = true
        try {
            // The connection is closed when the block exits, so a statement must never outlive
            // this call.
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "INSERT INTO nm_servers " +
                            "(`servername`, `displayname`, `ip`, `port`, `motd`, `restricted`) " +
                            "VALUES (?, ?, ?, ?, ?, ?);"
                ).use { ps ->
                    ps.setString(1, serverName)
                    ps.setString(2, serverName)
                    ps.setString(3, ip)
                    ps.setInt(4, port)
                    // An empty string is stored rather than SQL NULL, so readers see "" for a
                    // server that has no motd yet.
                    ps.setString(5, "")
                    ps.setBoolean(6, false)
                    // The Boolean returned by execute is ignored. Success here means only that no
                    // SQLException was raised.
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            // Only SQLException is caught. Any other exception from storage propagates to the
            // caller instead of becoming false.
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * Deletes by server name. A name with no matching row still returns true, because the count of
     * affected rows is never checked.
     */
    override fun removeServer(serverName: String): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "DELETE FROM nm_servers " +
                            "WHERE `servername`=?;"
                ).use { ps ->
                    ps.setString(1, serverName)
                    // Removing a server leaves its id in any group's JSON `servers` list, since
                    // nm_server_groups is not touched here.
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * This setter and the five that follow share one pattern. Each updates a single column in the
     * row matched by `servername`, and returns true even when zero rows match.
     */
    override fun setServerDisplayName(serverName: String, displayName: String): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "UPDATE nm_servers " +
                            "SET `displayname`=? " +
                            "WHERE `servername`=?;"
                ).use { preparedStatement ->
                    preparedStatement.setString(1, displayName)
                    preparedStatement.setString(2, serverName)
                    preparedStatement.execute()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * Stores the motd text exactly as given. Passing "" restores the value that insertServer
     * writes.
     */
    override fun setServerMotd(serverName: String, motd: String): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "UPDATE nm_servers " +
                            "SET `motd`=? " +
                            "WHERE `servername`=?;"
                ).use { ps ->
                    ps.setString(1, motd)
                    ps.setString(2, serverName)
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * The Boolean is bound with setBoolean. How it is stored depends on the column type in the
     * database.
     */
    override fun setServerRestricted(serverName: String, restricted: Boolean): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "UPDATE nm_servers " +
                            "SET `restricted`=? " +
                            "WHERE `servername`=?;"
                ).use { ps ->
                    ps.setBoolean(1, restricted)
                    ps.setString(2, serverName)
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * Only the address column changes, so the port set at insert or by setServerPort is kept.
     */
    override fun setServerIp(serverName: String, ip: String): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "UPDATE nm_servers " +
                            "SET `ip`=? " +
                            "WHERE `servername`=?;"
                ).use { ps ->
                    ps.setString(1, ip)
                    ps.setString(2, serverName)
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * The port is bound as a plain Int with no range check. For example, 70000 is passed to the
     * database unchanged.
     */
    override fun setServerPort(serverName: String, port: Int): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "UPDATE nm_servers " +
                            "SET `port`=? " +
                            "WHERE `servername`=?;"
                ).use { ps ->
                    ps.setInt(1, port)
                    ps.setString(2, serverName)
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * insertServer never writes the `online` column, so a new row holds whatever the table gives
     * it until this is called.
     */
    override fun setServerOnline(serverName: String, online: Boolean): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "UPDATE nm_servers " +
                            "SET `online`=? " +
                            "WHERE `servername`=?;"
                ).use { ps ->
                    ps.setBoolean(1, online)
                    ps.setString(2, serverName)
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * The group starts with an empty member set. The `balancemethodtype` column is not written
     * here, so it stays at its table value until setServerGroupBalanceMethod runs.
     */
    override fun insertServerGroup(groupName: String): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "INSERT INTO nm_server_groups" +
                            "(`groupname`, `servers`) " +
                            "VALUES (?, ?);"
                ).use { ps ->
                    ps.setString(1, groupName)
                    // Gson turns an empty HashSet<Int> into the JSON text [], the same format
                    // setServersInGroup writes.
                    ps.setString(2, GsonUtils.gson.toJson(HashSet<Int>()))
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * Deletes only the group row. The servers listed in it remain in nm_servers.
     */
    override fun removeServerGroup(groupName: String): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "DELETE FROM nm_server_groups " +
                            "WHERE `groupname`=?;"
                ).use { ps ->
                    ps.setString(1, groupName)
                    ps.execute()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * Replaces the whole member list rather than merging with it. For example, passing setOf(3, 7)
     * stores the JSON [3,7] in place of any earlier list.
     */
    override fun setServersInGroup(groupName: String, serverIds: Set<Int>): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "UPDATE nm_server_groups " +
                            "SET `servers`=? " +
                            "WHERE `groupname`=?;"
                ).use { ps ->
                    ps.setString(1, GsonUtils.gson.toJson(serverIds))
                    ps.setString(2, groupName)
                    // executeUpdate returns a row count, but it is discarded. An unknown group
                    // name still yields true.
                    ps.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * The balance method is stored as free text with no validation, so callers must pass a name
     * that their readers can recognise.
     */
    override fun setServerGroupBalanceMethod(groupName: String, balanceMethodType: String): Boolean {
        var success = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "UPDATE nm_server_groups SET `balancemethodtype`=? " +
                            "WHERE `groupname`=?;"
                ).use { preparedStatement ->
                    preparedStatement.setString(1, balanceMethodType)
                    preparedStatement.setString(2, groupName)
                    preparedStatement.executeUpdate()
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            success = false
        }
        return success
    }

    /**
     * Looks up one server by name. The column list here leaves out `displayname`, which getServers
     * does include.
     */
    override fun getServer(serverName: String): DBResult {
        // Declared without a value and assigned inside the inline `use` lambdas, which run exactly
        // once. If they throw, the catch returns early instead, so result is never read
        // unassigned.
        val result: DBResult
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "SELECT `id`, `servername`, `ip`, `port`, `motd`, `allowed_versions`, `restricted`, " +
                            "`online` FROM nm_servers " +
                            "WHERE `servername`=?;"
                ).use { ps ->
                    ps.setString(1, serverName)
                    // The result set is turned into a DBResult before `use` closes it, so the
                    // returned value does not depend on the open cursor.
                    ps.executeQuery().use { rs -> result = plugin.storage.fromResultSet(rs) }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            // A failed query returns DBResult(false) rather than throwing, so callers must check
            // the result instead of catching.
            return DBResult(false)
        }
        return result
    }

    /**
     * Selects only id, name and the JSON `servers` text. The balance method column is returned
     * only by getServerGroups.
     */
    override fun getServerGroup(serverGroupName: String): DBResult {
        val result: DBResult
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement(
                    "SELECT `id`, `groupname`, `servers` FROM nm_server_groups " +
                            "WHERE `groupname`=?;"
                ).use { ps ->
                    ps.setString(1, serverGroupName)
                    ps.executeQuery().use { rs -> result = plugin.storage.fromResultSet(rs) }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            return DBResult(false)
        }
        return result
    }

    /**
     * Reads every server row with no WHERE or ORDER BY clause, so the row order is whatever the
     * database returns.
     */
    override fun getServers(): DBResult {
        val result: DBResult
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `id`, `servername`, `displayname`, `ip`, `port`, `motd`, `allowed_versions`, `restricted`, `online` FROM nm_servers;")
                    .use { ps ->
                        ps.executeQuery().use { rs -> result = plugin.storage.fromResultSet(rs) }
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            return DBResult(false)
        }
        return result
    }

    /**
     * Returns all groups, including `balancemethodtype`, which may be unset for groups created by
     * insertServerGroup and never updated.
     */
    override fun getServerGroups(): DBResult {
        val result: DBResult
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT `id`, `groupname`, `servers`, `balancemethodtype` FROM nm_server_groups;")
                    .use { ps ->
                        ps.executeQuery().use { rs -> result = plugin.storage.fromResultSet(rs) }
                    }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            return DBResult(false)
        }
        return result
    }
}
