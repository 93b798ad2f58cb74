/*
 * Writes login records into nm_logins, either one at a time or as a JDBC batch, with each row
 * holding UUID text, IP, virtual host, protocol version and time. Both methods open a connection
 * from the plugin's storage and close it and the statement through use. Both also reject any entry
 * whose virtual host is longer than 256 characters before binding it.
 */
package nl.rensavik.networkmanager.common.storage.dao.sql

import java.sql.SQLException
import java.sql.Types
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.login.LoginData
import nl.rensavik.networkmanager.api.storage.dao.LoginDao

class SQLLoginDao(private val plugin: NetworkManagerPlugin) : LoginDao {
    override fun insertLogin(loginData: LoginData): Boolean {
        var result = false
        // The result starts as true, so it ends false only when the vhost is too long or an
        // SQLException is caught.
        result = true
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_logins(uuid, ip, vhost, version, time) VALUES (?, ?, ?, ?, ?);").use { ps ->
                    val vHost = loginData.vHost
                    // The length check runs before any parameter is set, so an oversized vhost
                    // leaves the statement unexecuted: a 300 character vhost returns false, while
                    // exactly 256 passes.
                    if (vHost != null && vHost.length > 256) {
                        plugin.logger.severe("Failed to upload login entry! vhost field exceeds max length.\n" + "vhost: " + loginData.vHost)
                        result = false
                    } else {
                        ps.setString(1, loginData.uuid.toString())
                        ps.setString(2, loginData.ip)
                        // A missing vhost is stored as NULL; setNull needs the column's SQL type,
                        // here VARCHAR.
                        if (vHost == null) {
                            ps.setNull(3, Types.VARCHAR)
                        } else {
                            ps.setString(3, vHost)
                        }
                        ps.setInt(4, loginData.version)
                        ps.setLong(5, loginData.time)
                        ps.execute()
                    }
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            result = false
        }
        return result
    }

    override fun insertLogins(loginObjects: List<LoginData>): Boolean {
        var result = false
        try {
            plugin.storage.connection.use { connection ->
                connection.prepareStatement("INSERT INTO nm_logins(uuid, ip, vhost, version, time) VALUES (?, ?, ?, ?, ?);").use { ps ->
                    for (loginData in loginObjects) {
                        val vHost = loginData.vHost
                        if (vHost != null && vHost.length > 256) {
                            plugin.logger.severe("Failed to upload login entry! vhost field exceeds max length.\n" + "vhost: " + loginData.vHost)
                            continue
                        }
                        ps.setString(1, loginData.uuid.toString())
                        ps.setString(2, loginData.ip)
                        if (vHost == null) {
                            ps.setNull(3, Types.VARCHAR)
                        } else {
                            ps.setString(3, vHost)
                        }
                        ps.setInt(4, loginData.version)
                        ps.setLong(5, loginData.time)
                        ps.addBatch()
                    }
                    ps.executeBatch()
                    // Entries skipped for length do not affect the result: true is returned once
                    // the batch runs, even when every entry was skipped or the list is empty.
                    result = true
                }
            }
        } catch (ex: SQLException) {
            ex.printStackTrace()
            result = false
        }
        return result
    }
}
