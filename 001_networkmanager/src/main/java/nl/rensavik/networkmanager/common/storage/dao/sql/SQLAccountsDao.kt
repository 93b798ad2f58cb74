/*
 * Each method borrows a connection from plugin.storage and runs a single prepared statement,
 * binding caller values as parameters. Nested use blocks close the result set, the statement and
 * the connection, even when a return exits from inside them. Lookups answer through rs.next().
 * Writes report success when executeUpdate counts at least one affected row. Only SQLException is
 * caught; any other exception reaches the caller.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.accounts.Account
import nl.rensavik.networkmanager.api.storage.dao.AccountsDao

/**
 * DAO over the web panel tables nm_accounts and nm_accountgroups. Every method returns false (or
 * an empty list) on SQLException, after printing it.
 */
class SQLAccountsDao(private val plugin: NetworkManagerPlugin) : AccountsDao {
    /**
     * Runs the query on every read and builds a new list each time. The password column is not
     * selected, so an Account carries only the username and group.
     */
    override val accounts: List<Account>
        get() {
            // The list is created before the try, so an SQLException thrown midway returns the
            // rows already added rather than an empty list.
            val result = mutableListOf<Account>()
            try {
                plugin.storage.connection.use { connection ->
                    connection.prepareStatement("SELECT `username`, `usergroup` FROM nm_accounts;").use { ps ->
                        ps.executeQuery().use { rs ->
                            while (rs.next()) {
                                // Without an ORDER BY, rows come back in whatever order the
                                // database returns them.
                                result.add(Account(rs.getString("username"), rs.getString("usergroup")))
                            }
                        }
                    }
                }
            } catch (ex: SQLException) {
                ex.printStackTrace()
            }
            return result
        }

    /**
     * Like accounts, this queries on every read, and a failure midway returns the names read so
     * far.
     */
    override val groups: List<String>
        get() {
            val result = mutableListOf<String>()
            try {
                plugin.storage.connection.use { connection ->
                    connection.prepareStatement("SELECT `name` FROM nm_accountgroups;").use { ps ->
                        ps.executeQuery().use { rs ->
                            while (rs.next()) {
                                result.add(rs.getString("name"))
                            }
                        }
                    }
                }
            } catch (ex: SQLException) {
                ex.printStackTrace()
            }
            return result
        }

    /**
     * SELECT 1 checks only whether a row exists. rs.next() is true when at least one row matches
     * the bound username.
     */
    override fun hasAccount(username: String): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT 1 FROM nm_accounts WHERE `username`=?;").use { ps ->
                    ps.setString(1, username)
                    ps.executeQuery().use { rs ->
                        return rs.next()
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        // Reached only after an SQLException has been printed.
        return false
    }

    /**
     * The password is stored exactly as passed, so the caller must hash it first. If the schema
     * rejects a duplicate username, the resulting SQLException makes this return false.
     */
    override fun createAccount(username: String, hashedPassword: String, group: String): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_accounts(`username`, `password`, `usergroup`) VALUES (?, ?, ?);").use { ps ->
                    ps.setString(1, username)
                    ps.setString(2, hashedPassword)
                    ps.setString(3, group)
                    // A successful single-row insert counts 1, so this returns true.
                    return ps.executeUpdate() > 0
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * False when no account has this name.
     */
    override fun deleteAccount(username: String): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("DELETE FROM nm_accounts WHERE `username`=?;").use { ps ->
                    ps.setString(1, username)
                    // The count is 0 when no row matches, which gives false.
                    return ps.executeUpdate() > 0
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    override fun resetAccountPassword(username: String, hashedPassword: String): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_accounts SET `password`=? WHERE `username`=?;").use { ps ->
                    ps.setString(1, hashedPassword)
                    ps.setString(2, username)
                    // Returns false when the username is not found.
                    return ps.executeUpdate() > 0
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Does not check that the group exists. A caller that needs that guarantee must call
     * groupExists first.
     */
    override fun setGroup(username: String, group: String): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_accounts SET `usergroup`=? WHERE `username`=?;").use { ps ->
                    ps.setString(1, group)
                    ps.setString(2, username)
                    return ps.executeUpdate() > 0
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    override fun groupExists(group: String): Boolean {
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("SELECT 1 FROM nm_accountgroups WHERE `name`=?;").use { ps ->
                    ps.setString(1, group)
                    ps.executeQuery().use { rs ->
                        return rs.next()
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * A new group starts with every web panel permission off.
     */
    override fun createGroup(name: String): Boolean {
        // Only the name is inserted; every other column takes its table default.
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_accountgroups(`name`) VALUES (?);").use { ps ->
                    ps.setString(1, name)
                    return ps.executeUpdate() > 0
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Adds the notifications of the JSON to the list of every account.
     */
    override fun setNotifications(notifications: String): Boolean {
        // The UPDATE has no WHERE clause, so every row of nm_accounts is changed.
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("UPDATE nm_accounts SET `notifications`=COALESCE(JSON_MERGE_PRESERVE(`notifications`, ?), ?);").use { ps ->
                    ps.setString(1, notifications)
                    // The same JSON is bound twice. JSON_MERGE_PRESERVE gives NULL when the stored
                    // value is NULL, and COALESCE then falls back to the second copy. For example,
                    // stored [1] with [2] gives [1,2], and stored NULL with [2] gives [2].
                    ps.setString(2, notifications)
                    ps.executeUpdate()
                    // Returns true whatever the row count, so an empty account table still reports
                    // success.
                    return true
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        return false
    }
}
